package com.lornelor.server;

import java.io.IOException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务端接受连接处理类
 * @see DataHandler
 * @see CommunicationBase
 */
public class ServerAcceptHandler extends SocketConnectedHandler implements DisconnectedHandler, CompletionHandler<AsynchronousSocketChannel, AsynchronousServerSocketChannel> {
	
	private static final Logger logger = LoggerFactory.getLogger(ServerAcceptHandler.class);
	
	private Class<? extends DataHandler> dataHandlerClass;
	
	private long acceptCount = 0;
	
	/**
	 * Both maps are keyed by the accepted channel, changed only under this object's lock and safe
	 * to read without it. An entry lives from accept until disconnected removes it.
	 */
	private Map<AsynchronousSocketChannel, Long> connectionNumbers;
	
	private Map<AsynchronousSocketChannel, DataHandler> dataHandlers;
	
	/**
	 * 构造函数
	 * @param commu 通讯基类实例
	 * @param clazz 数据处理类，必须继承{@link DataHandler}
	 * @throws InstantiationException 创建数据处理类实例异常
	 * @throws IllegalAccessException 访问数据处理类实例异常
	 */
	public ServerAcceptHandler(CommunicationBase commu, Class<? extends DataHandler> clazz) throws InstantiationException, IllegalAccessException {
		// The base-class handler is a separate instance. Each accepted socket gets its own new one
		// in completed.
		super(commu, clazz.newInstance());
		
		this.dataHandlerClass = clazz;
		connectionNumbers = new ConcurrentHashMap<AsynchronousSocketChannel, Long>();
		dataHandlers = new ConcurrentHashMap<AsynchronousSocketChannel, DataHandler>();
	}
	
	/**
	 * 成功接受新连接的操作
	 */
	@Override
	public void completed(AsynchronousSocketChannel resultSocket, AsynchronousServerSocketChannel attachmentServerSocket) {
		
		try {
			// Accept is re-armed first, so other clients can connect while this one is set up, and
			// even if the steps below throw.
			attachmentServerSocket.accept(attachmentServerSocket, this);
			logger.debug("接受客户端：{}\t本地：{}", resultSocket.getRemoteAddress().toString(), resultSocket.getLocalAddress().toString());
			
			DataHandler dataHandler = this.dataHandlerClass.newInstance();
			dataHandler.setConnectedTime(System.currentTimeMillis());
			synchronized(this) {
				// The counter only grows, so it numbers connections in the disconnect log: the
				// third accepted client logs as 第3个.
				acceptCount ++;
				connectionNumbers.put(resultSocket, acceptCount);
				dataHandlers.put(resultSocket, dataHandler);
			}
			logger.debug("在线数量：{}", connectionNumbers.size());

			onCompleted(dataHandler, resultSocket);
			
		} catch (IOException e) {
			logger.error("接受连接处理异常", e);
		} catch (InstantiationException e) {
			logger.error("接受连接处理异常", e);
		} catch (IllegalAccessException e) {
			logger.error("接受连接处理异常", e);
		} catch (InterruptedException e) {
			logger.error("接受连接处理异常", e);
		} catch (ExecutionException e) {
			logger.error("接受连接处理异常", e);
		}
	}

	/**
	 * 接受新连接失败的操作
	 */
	@Override
	public void failed(Throwable exc, AsynchronousServerSocketChannel attachmentServerSocket) {
		// AsynchronousCloseException comes from closing the server channel and is not logged.
		// While the channel is open, accept is re-armed, so a passing failure does not end accepting.
		if(!(exc instanceof AsynchronousCloseException)) {
			logger.error("服务器接受连接失败：{}", exc.getMessage());
		}
		if(attachmentServerSocket.isOpen()) {
			attachmentServerSocket.accept(attachmentServerSocket, this);
		}
	}

	/**
	 * 获取读取数据的处理类实例
	 * @param socket 通道连接实例
	 */
	@Override
	protected SocketReadHandler getReadHandler(AsynchronousSocketChannel socket) throws InstantiationException, IllegalAccessException {
		
		CommunicationBase commu = this.getCommunicationBase();
		// Returns the per-socket handler registered in completed, or null once disconnected has
		// removed it.
		return new SocketReadHandler(this, this.dataHandlers.get(socket), commu.getInputCharset(), commu.isProcessOnce(), socket);
	}

	/**
	 * 在通道断开连接时处理操作
	 */
	@Override
	public void disconnected(Throwable exc, AsynchronousSocketChannel socket) {
		String msgHeader = "";
		if(socket != null) {
			// Both values are read before removal so the number can be logged and the handler
			// closed afterwards.
			Long connectionNumber = connectionNumbers.get(socket);
			DataHandler dataHandler = dataHandlers.get(socket);
			synchronized(this) {
				connectionNumbers.remove(socket);
				dataHandlers.remove(socket);
			}
			if(dataHandler != null) {
				// disConnect calls this method again through the listener. The second pass finds
				// no entries and only logs, which ends the recursion.
				dataHandler.disConnect(exc);
			}
			msgHeader = connectionNumber != null ? "第" + connectionNumber + "个连接断开，" : "";
		}
		
		logger.debug("{}在线数量：{}", msgHeader, connectionNumbers.size());
	}
	
}
