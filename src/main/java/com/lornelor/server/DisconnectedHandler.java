package com.lornelor.server;

import java.nio.channels.AsynchronousSocketChannel;

/**
 * 在连接断开时通知相应类的断开连接方法
 * @see SocketReadHandler
 * @see ServerAcceptHandler
 * @see ClientConnectHandler
 */
public interface DisconnectedHandler {
	
	/**
	 * 连接断开时会进行此处理
	 * @param error 异常对象
	 * @param socket 连接对象
	 */
	public void disconnected(Throwable error, AsynchronousSocketChannel socket);
	
}
