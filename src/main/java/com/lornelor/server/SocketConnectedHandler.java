package com.lornelor.server;

import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 已连接时处理类的基类
 */
public abstract class SocketConnectedHandler {

	private static final Logger logger = LoggerFactory.getLogger(SocketConnectedHandler.class);
	
	private CommunicationBase commu;
	
	private DataHandler dataHandler;

	public SocketConnectedHandler(CommunicationBase commu, DataHandler handler) {
		this.commu = commu;
		this.dataHandler = handler;
	}
	
	/**
	 * 获取通讯对象实例
	 * @return 通讯对象
	 */
	protected CommunicationBase getCommunicationBase() {
		return this.commu;
	}
	
	/**
	 * 获取数据处理对象实例
	 * @return 数据处理对象
	 */
	protected DataHandler getDataHandler() {
		return this.dataHandler;
	}
	
	/**
	 * Building the reader also binds the socket and disconnect listener to the DataHandler, so it
	 * is done before anything is sent.
	 */
	protected abstract SocketReadHandler getReadHandler(AsynchronousSocketChannel socket) throws InstantiationException, IllegalAccessException ;
	
	/**
	 * 连接已连接成功后的操作，先发送已连接的数据，然后再监听客户端后发来的数据
	 * @param clientSocket 客户端连接实例
	 * @throws InterruptedException 线程等待处理异常
	 * @throws ExecutionException 线程执行异常
	 * @throws IllegalAccessException 创建读取处理对象异常
	 * @throws InstantiationException 创建读取处理对象异常
	 */
	protected void onCompleted(AsynchronousSocketChannel clientSocket) throws InterruptedException, ExecutionException, InstantiationException, IllegalAccessException {
		SocketReadHandler rd = this.getReadHandler(clientSocket);
		boolean hasSent;

		// The greeting is taken like every answer, by getSentDataType, with strings in the input
		// charset. get() blocks until the write completes, before reading starts.
		if(hasSent = dataHandler.hasSentData()) {
			// 如果有待发送数据则先返回数据给客户端
			Charset charset = this.commu.getInputCharset();
			clientSocket.write(new SocketWriteHandler(dataHandler, charset != null ? charset.newDecoder() : null, clientSocket).getSentBuffer()).get();
		}
		
		this.startRead(clientSocket, rd);
		
		if(hasSent && this.getCommunicationBase().isProcessOnce()) {
			// The result is discarded; only the call is made after a greeting in process-once
			// mode.
			dataHandler.hasSentData();
		}
	}
	
	/**
	 * 连接已连接成功后的操作，先发送已连接的数据，然后再监听客户端后发来的数据
	 * @param handler 数据处理对象
	 * @param clientSocket 客户端连接实例
	 * @throws InterruptedException 线程等待处理异常
	 * @throws ExecutionException 线程执行异常
	 * @throws IllegalAccessException 创建读取处理对象异常
	 * @throws InstantiationException 创建读取处理对象异常
	 */
	protected void onCompleted(DataHandler handler, AsynchronousSocketChannel clientSocket) throws InterruptedException, ExecutionException, InstantiationException, IllegalAccessException {
		SocketReadHandler rd = this.getReadHandler(clientSocket);
		boolean hasSent;

		if(hasSent = handler.hasSentData()) {
			// 如果有待发送数据则先返回数据给客户端
			Charset charset = this.commu.getInputCharset();
			clientSocket.write(new SocketWriteHandler(handler, charset != null ? charset.newDecoder() : null, clientSocket).getSentBuffer()).get();
		}
		
		this.startRead(clientSocket, rd);
		
		if(hasSent && this.getCommunicationBase().isProcessOnce()) {
			// The result is discarded; only the call is made after a greeting in process-once
			// mode.
			handler.hasSentData();
		}
	}
	
	/**
	 * 开始读取数据
	 * @param socket 通道连接实例
	 * @param rd 数据读取处理实例
	 * @throws IllegalAccessException 访问读取处理对象异常
	 * @throws InstantiationException 读取处理对象为null
	 */
	protected void startRead(AsynchronousSocketChannel socket, SocketReadHandler rd) throws InstantiationException, IllegalAccessException {
		
		// One buffer per connection; longer messages arrive in pieces of at most getBufferSize
		// bytes.
		ByteBuffer clientBuffer = ByteBuffer.allocate(this.commu.getBufferSize());
		
		if(rd == null) {
			throw new InstantiationException("无法创建数据读取处理对象");
		}
		
		try {
			// Exceptions thrown at once by read, such as a read already pending, are logged, not
			// rethrown.
			socket.read(clientBuffer, clientBuffer, rd);
		}catch(Exception e) {
			logger.error("开始读取数据异常", e);
		}
	}
	
}
