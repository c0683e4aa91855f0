/*
 * Runs an echo server and a client in one process: the server greets the client and answers each
 * line it sends, and the client prints the replies. The client counts received newlines with a
 * semaphore so that main can wait for one reply per line. Both handlers keep outgoing text in a
 * concurrent queue that popSentString drains.
 */
package com.lornelor.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 示例：在参数指定的端口启动TcpServer，问候每个新客户端并回复收到的文字；<br/>
 * 再用TcpClient连接它，逐行发送标准输入，打印服务端的回复，输入结束时断开连接并停止
 */
public class EchoExample {
	
	private static final Logger logger = LoggerFactory.getLogger(EchoExample.class);
	
	private static final Charset UTF8 = Charset.forName("UTF-8");
	
	/**
	 * 服务端的数据处理类：连接时问候，收到文字时回复"echo: "加文字
	 */
	public static class ServerHandler extends DataHandler {
		
		private final Queue<String> sending = new ConcurrentLinkedQueue<String>();
		
		public ServerHandler() {
			// The greeting ends with a newline so the client counts it as one line.
			sending.add("hello from the echo server\n");
		}
		
		@Override
		public void receiveData(String data) {
			sending.add("echo: " + data);
		}

		@Override
		public void receiveData(byte[] data) {
		}

		@Override
		public DataType getSentDataType() {
			return DataType.TypeString;
		}

		@Override
		public byte[] popSentBytes() {
			return null;
		}

		@Override
		public String popSentString() {
			return sending.poll();
		}

		@Override
		public boolean hasSentData() {
			return !sending.isEmpty();
		}

		@Override
		protected void disconnected(Throwable error) {
		}
	}
	
	/**
	 * 客户端的数据处理类：打印服务端发来的文字，每收到一行计数一次；<br/>
	 * 沿用服务端处理类的其余方法，但不主动发送数据，只经Client.sent()发送
	 */
	private static class ClientHandler extends ServerHandler {
		
		/**
		 * One permit per newline received; data may arrive in pieces, but each sent line carries
		 * one newline, and "echo: " plus data passes it back exactly once.
		 */
		private final Semaphore lines = new Semaphore(0);
		
		@Override
		public void receiveData(String data) {
			System.out.print(data);
			for(char c : data.toCharArray()) {
				if(c == '\n') {
					lines.release();
				}
			}
		}

		@Override
		public boolean hasSentData() {
			// Returning false keeps the greeting queued by the inherited constructor from ever
			// being reported as pending.
			return false;
		}
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		TcpServer server = new TcpServer(ServerHandler.class, port, 0, false);
		server.setInterval(100);
		new Thread(server).start();
		
		TcpClient tcpClient = new TcpClient(1, false);
		ClientHandler handler = new ClientHandler();
		TcpClient.Client client = tcpClient.connect(handler, "127.0.0.1", port);
		// 等待问候，之后每发送一行等待一行回复
		handler.lines.tryAcquire(5, TimeUnit.SECONDS);
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, UTF8));
		for(String line; (line = input.readLine()) != null; ) {
			// If sent() fails, short-circuit skips the wait; either failure logs the line.
			if(!client.sent((line + "\n").getBytes(UTF8)) || !handler.lines.tryAcquire(5, TimeUnit.SECONDS)) {
				logger.error("没有收到回复：{}", line);
			}
		}
		client.disConnect();
		server.stop();
		tcpClient.shutdown();
	}
}
