package com.lornelor.server;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.CompletionHandler;
import java.nio.channels.WritePendingException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.MalformedInputException;
import java.nio.charset.UnmappableCharacterException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据读取操作类，实现CompletionHandler接口，
 * 指示当读取通道数据时，对读取完成、失败的处理。
 */
public class SocketReadHandler implements CompletionHandler<Integer, ByteBuffer> {
	
	private static final Logger logger = LoggerFactory.getLogger(SocketReadHandler.class);
	
	private DataHandler dataHandler;
	
	private CharsetDecoder decoder;
	
	/**
	 * 构造函数
	 * @param disconnectedHandler 断开连接时的通知对象
	 * @param dataHandler 数据处理对象
	 * @param inputCharset 读取数据的编码，为null时按字节处理
	 * @param processOnce 是否解析一次数据就立即将数据发送至客户端
	 * @param socket 通道实例
	 */
	public SocketReadHandler(DisconnectedHandler disconnectedHandler, DataHandler dataHandler, Charset inputCharset, boolean processOnce, AsynchronousSocketChannel socket) {
		try {
			this.dataHandler = dataHandler;
			// A null handler is logged here rather than thrown.
			this.dataHandler.setDisconnectedHandler(disconnectedHandler);
			this.dataHandler.setSocket(socket);
		}catch(NullPointerException e) {
			logger.error("没有制定处理类");
		}
		// A decoder keeps state, so each reader has its own. null sends raw bytes to
		// receiveData(byte[]).
		this.decoder = inputCharset != null ? inputCharset.newDecoder() : null;
	}
	
	/**
	 * 读取数据完成时的操作
	 * @param bytesRead 已读取的字节数
	 * @param attachmentBuffer 字节缓存区
	 */
	@Override
	public void completed(Integer bytesRead, ByteBuffer attachmentBuffer) {

		dataHandler.setLastReadTime(System.currentTimeMillis());
		
		// Only positive counts are processed. -1 is end of stream; 0 falls through with no new
		// read started.
		if (bytesRead > 0) {
			attachmentBuffer.flip();
			
			try {
				if(this.decoder != null) {
					// A read of one byte is decoded as whole input, so a lone undecodable byte is a
					// heartbeat. Otherwise a character cut off at the end stays for the next read, and
					// a read holding only part of one character passes nothing on.
					CharBuffer newBuffer = CharBuffer.allocate((int) (attachmentBuffer.remaining() * this.decoder.maxCharsPerByte()) + 1);
					CoderResult result = this.decoder.reset().decode(attachmentBuffer, newBuffer, attachmentBuffer.remaining() == 1);
					if(result.isError()) result.throwException();
					String newMessage = newBuffer.flip().toString();
					if(newMessage.length() > 0) dataHandler.receiveData(newMessage);
				}else{
					// After flip the position is 0, so 5 bytes read give a 5-byte array.
					byte[] newBytes = new byte[attachmentBuffer.limit()];
					attachmentBuffer.get(newBytes, attachmentBuffer.position(), attachmentBuffer.limit());
					dataHandler.receiveData(newBytes);
				}
				
				// Moves unconsumed bytes to the front and readies the buffer for the next read.
				attachmentBuffer.compact();
					
			} catch(MalformedInputException e) {
				// Undecodable bytes are dropped, so finally starts the next read on the whole buffer.
				// A single malformed byte is taken as a heartbeat, and the return skips the reply.
				attachmentBuffer.clear();
				if(e.getInputLength() == 1) {
					// 受到的为心跳数据，不用继续执行了
					logger.debug("收到心跳数据：{}", dataHandler.getRemoteAddress());
					return;
				}
			}catch(UnmappableCharacterException e) {
				// A two-byte unmappable input is likewise taken as a heartbeat.
				attachmentBuffer.clear();
				if(e.getInputLength() == 2) {
					// 受到的为心跳数据，不用继续执行了
					logger.debug("收到心跳数据：{}", dataHandler.getRemoteAddress());
					return;
				}
			}catch(CharacterCodingException e) {
				attachmentBuffer.clear();
				logger.error("字符编码异常", e);
			} catch(Exception e) {
				// Processing failed after decoding: unconsumed bytes are kept as after a normal read.
				attachmentBuffer.compact();
				logger.error("读取数据异常", e);
			} finally {
				// Re-arms reading before any reply is written, so reading continues even when
				// processing threw.
				dataHandler.getSocket().read(attachmentBuffer, attachmentBuffer, this);
			}
			
			try {
				AsynchronousSocketChannel clientSocket = dataHandler.getSocket();
				if(clientSocket != null) {
					if(dataHandler.hasSentData()) {
						SocketWriteHandler wt = new SocketWriteHandler(dataHandler, this.decoder, clientSocket);
						ByteBuffer wtBuffer = wt.getSentBuffer();
						int sentWaitCount = 1;
						// 上一次写入未完成时每20毫秒重试一次
						while(true) {
							try {
								clientSocket.write(wtBuffer, wtBuffer, wt);
								break;
							}catch(WritePendingException e) {
								try {
									logger.debug("第{}次发送数据发现等待中", sentWaitCount);
									System.out.println("读取处理数据发送等待中" + sentWaitCount);
									Thread.sleep(20);
									sentWaitCount++;
								} catch (InterruptedException e1) {
									break;
								}
							}
						}
					}
				} else {
					logger.info("socket is null");
				}
			} catch (Exception e) {
				logger.error("读取数据后发送数据：{}", dataHandler.getRemoteAddress(), e);
			}
			
		} else if (bytesRead == -1) {
			logger.debug("客户端断线:" + dataHandler.getRemoteAddress());
			// End of stream: the connection is closed and no further read is issued.
			dataHandler.disConnect(new Exception("disconnected"));
		}
	}

	/**
	 * 读取数据失败时的方法
	 * @param exc 处理异常
	 * @param attachmentBuffer 字节缓存区
	 */
	@Override
	public void failed(Throwable exc, ByteBuffer attachmentBuffer) {
		String address = dataHandler.getRemoteAddress();
		// Closed-channel and I/O errors close the connection, logging only the first time. Other
		// errors are recorded without closing, and no new read is started.
		if(exc instanceof ClosedChannelException) {
			if(!dataHandler.isDisconnected()) {
				logger.info("{}通道已关闭，读取数据失败。", address);
			}
			dataHandler.disConnect(exc);
		}else if(exc instanceof IOException) {
			if(!dataHandler.isDisconnected()) {
				logger.debug("读取数据时：{}", exc.getMessage());
			}
			dataHandler.disConnect(exc);
		}else {
			// 其他意外异常，不直接断开连接，只记录异常
			logger.info("{}读取数据失败：{}", address, exc.getMessage(), exc);
			dataHandler.setLastException(exc);
		}
	}
}
