/*
 * A test handler that records everything it receives in a blocking queue and queues an answer:
 * "echo: " plus text, or the same bytes. Text and bytes share one outgoing queue, so
 * getSentDataType reports the type at its head, and each pop method returns null and leaves the
 * queue unchanged when the head is of the other type. Every handler adds itself to the static
 * connected queue when its socket is set, which is how tests reach a server-side handler.
 */
package com.lornelor.server;

import java.nio.channels.AsynchronousSocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 测试用的数据处理类：连接时发送"hello"，收到文字时回复"echo: "加文字，收到字节时原样返回<br/>
 * 文字只经popSentString()发送，popSentBytes()只返回字节数据，否则为null
 */
public class EchoHandler extends DataHandler {
	
	private static final Logger logger = LoggerFactory.getLogger(EchoHandler.class);
	
	/**
	 * 已绑定连接的处理对象，按绑定顺序
	 */
	static final BlockingQueue<EchoHandler> connected = new LinkedBlockingQueue<EchoHandler>();
	
	/**
	 * 收到的数据，String或byte[]
	 */
	final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
	
	/**
	 * 待发送的数据，String或byte[]
	 */
	final Queue<Object> sending = new ConcurrentLinkedQueue<Object>();
	
	final CountDownLatch disconnect = new CountDownLatch(1);
	
	volatile Throwable disconnectError;
	
	public EchoHandler() {
		sending.add("hello");
	}
	
	@Override
	public void setSocket(AsynchronousSocketChannel socket) {
		super.setSocket(socket);
		connected.add(this);
	}

	@Override
	public void receiveData(String data) {
		received.add(data);
		sending.add("echo: " + data);
	}

	@Override
	public void receiveData(byte[] data) {
		received.add(data);
		sending.add(data);
	}

	@Override
	public DataType getSentDataType() {
		// Example: with ["hello", byte[]] queued this is TypeString, and popSentBytes returns null
		// until popSentString has taken "hello".
		return sending.peek() instanceof byte[] ? DataType.TypeBytes : DataType.TypeString;
	}

	@Override
	public byte[] popSentBytes() {
		return sending.peek() instanceof byte[] ? (byte[]) sending.poll() : null;
	}

	@Override
	public String popSentString() {
		return sending.peek() instanceof String ? (String) sending.poll() : null;
	}

	@Override
	public boolean hasSentData() {
		return !sending.isEmpty();
	}

	@Override
	protected void disconnected(Throwable error) {
		logger.debug("测试连接断开：{}", String.valueOf(error));
		// The error is stored before countDown, so a thread returning from await sees it.
		disconnectError = error;
		disconnect.countDown();
	}
	
	/**
	 * 等待收到的文字共有length个字符，最多每段等5秒
	 * @param length 字符数
	 * @return 按收到顺序的各段文字
	 * @throws InterruptedException 等待被中断
	 */
	List<String> awaitPieces(int length) throws InterruptedException {
		List<String> pieces = new ArrayList<String>();
		// Ends once the count reaches length, or early with whatever has arrived if no piece comes
		// within 5 seconds; for length 6, "one" then "two" ends it at 6. A byte[] in the queue
		// makes the cast throw ClassCastException.
		for(int count = 0; count < length; ) {
			String piece = (String) received.poll(5, TimeUnit.SECONDS);
			if(piece == null) {
				break;
			}
			pieces.add(piece);
			count += piece.length();
		}
		return pieces;
	}
	
	/**
	 * 等待收到的文字共有length个字符，并连成一个字符串
	 * @param length 字符数
	 * @return 收到的文字
	 * @throws InterruptedException 等待被中断
	 */
	String awaitText(int length) throws InterruptedException {
		StringBuilder text = new StringBuilder();
		for(String piece : awaitPieces(length)) {
			text.append(piece);
		}
		return text.toString();
	}
}
