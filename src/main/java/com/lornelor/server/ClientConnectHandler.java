/*
 * Handles the outcome of an outbound asynchronous connect for the one DataHandler given at
 * construction. On success it stamps the connect time and calls onCompleted, which writes any
 * pending greeting and then starts reading through a SocketReadHandler built by getReadHandler
 * with the configured charset and processOnce setting. On failure it calls disConnect on the
 * handler, and its own disconnect notification only logs.
 */
package com.lornelor.server;

import java.io.IOException;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientConnectHandler extends SocketConnectedHandler implements DisconnectedHandler, CompletionHandler<Void, AsynchronousSocketChannel> {

	private static final Logger logger = LoggerFactory.getLogger(ClientConnectHandler.class);
	
	public ClientConnectHandler(CommunicationBase commu, DataHandler handler) {
		super(commu, handler);
	}

	@Override
	public void completed(Void result, AsynchronousSocketChannel attachment) {

		try {
			logger.debug("客户端已连接端口：{}\t本地：{}", attachment.getRemoteAddress().toString(), attachment.getLocalAddress().toString());
			getDataHandler().setConnectedTime(System.currentTimeMillis());

			onCompleted(attachment);
			
		}catch(Exception e) {
			// Failures from the greeting write or from starting the read are only logged; nothing
			// here closes the channel.
			logger.error("连接建立处理异常", e);
		}
	}

	@Override
	public void disconnected(Throwable exc, AsynchronousSocketChannel socket) {	
		if(logger.isDebugEnabled()){
			try {
				logger.debug("连接已断开：{}", socket.getRemoteAddress(), socket.getLocalAddress());
			} catch (IOException e) {}		
		}
	}
	
	@Override
	protected SocketReadHandler getReadHandler(AsynchronousSocketChannel socket) throws InstantiationException, IllegalAccessException {
		
		CommunicationBase commu = getCommunicationBase();
		return new SocketReadHandler(this, getDataHandler(), commu.getInputCharset(), commu.isProcessOnce(), socket);
	}

	@Override
	public void failed(Throwable exc, AsynchronousSocketChannel attachment) {
		logger.error("客户端连接失败：{}", exc.getMessage());
		getDataHandler().disConnect(exc);
	}

}
