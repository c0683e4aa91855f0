/*
 * Chains asynchronous writes on one socket. Each write completion records the write time in the
 * DataHandler and then chooses a step. After a positive count, the same buffer is written again.
 * After -1, the socket is closed. After zero, the next queued item is taken from the DataHandler
 * and sent. Failures are logged by kind and stored in the handler.
 */
package com.lornelor.server;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.CompletionHandler;
import java.nio.channels.WritePendingException;
import java.nio.charset.CharsetDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 写数据回调
 * 
 *
 */
public class SocketWriteHandler implements CompletionHandler<Integer, ByteBuffer> {

	private static final Logger logger = LoggerFactory.getLogger(SocketWriteHandler.class);
	
	/**
	 * 数据处理器
	 */
	private DataHandler dataHandler;
	/**
	 * 编码
	 */
	private CharsetDecoder decoder;
	/**
	 * Socket
	 */
	private AsynchronousSocketChannel socket;
	
	public SocketWriteHandler(DataHandler handler, CharsetDecoder decoder, AsynchronousSocketChannel socket){
		this.dataHandler = handler;
		this.decoder = decoder;
		this.socket = socket;
	}

	@Override
	public void completed(Integer bytesWritten, ByteBuffer buf) {
		dataHandler.setLastWriteTime(System.currentTimeMillis());
		// Rewriting the same buffer sends its remainder. Once it is drained, that write completes
		// with 0, which falls to the last branch and fetches the next queued data.
		if(bytesWritten > 0){
			write(buf);
		}else if(bytesWritten == -1){
			try {
				logger.debug("对端断线:" + socket.getRemoteAddress().toString());
				socket.close();
			} catch (IOException ioe) {
				logger.error("IO异常", ioe);
			}
		}else{
			// Nothing is written when the queue is empty, so the chain stops until another write
			// starts it.
			if(dataHandler.hasSentData()) {
				ByteBuffer clientBuffer = getSentBuffer();
				write(clientBuffer);
			}
		}

	}

	@Override
	public void failed(Throwable exc, ByteBuffer attachment) {
		// Falls back to the local address, and stays empty if both lookups throw.
		String address = "";
		try {
			address = socket.getRemoteAddress().toString();
		} catch (IOException e) {
			try {
				address = socket.getLocalAddress().toString();
			} catch (IOException e1) {
			}
		}
		if(exc instanceof ClosedChannelException){
			logger.info("{}通道已关闭，发送数据失败。", address);
		}else if(exc instanceof IOException){
			logger.debug("{}发送数据失败：{}", address, exc.getMessage());
		}else{
			logger.info("{}发送数据失败：{}", address, exc.getMessage(), exc);
		}
		dataHandler.setLastException(exc);
	}

	/**
	 * 获取待发送数据
	 * @return ByteBuffer
	 */
	protected final ByteBuffer getSentBuffer(){
		DataType type = dataHandler.getSentDataType();
		switch(type){
		case TypeString:
			String data = dataHandler.popSentString();
			byte[] bs;
			if(data != null){
				// Uses the decoder's charset when one is set, otherwise the platform default. A
				// null string becomes an empty buffer.
				if(decoder != null){
					bs = data.getBytes(decoder.charset());
				}else{
					bs = data.getBytes();
				}
			}else{
				bs = new byte[0];
			}
			return ByteBuffer.wrap(bs);
		default:
			return ByteBuffer.wrap(dataHandler.popSentBytes());
		}
	}
	
	/**
	 * 处理写数据
	 * @param buf
	 */
	private final void write(ByteBuffer buf) {
		// Retries at once without waiting until the channel accepts the write. i only counts
		// attempts for the log.
		int i = 1;
		do{
			try{
				socket.write(buf, buf, this);
				break;
			}catch(WritePendingException e){
				logger.debug("第{}次发送数据时发现发送等待中", i);
				System.out.println("写处理数据发送等待中" + i++);
			}
		}while(true);
	}

}
