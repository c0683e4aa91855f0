/*
 * Exercises TcpServer, TcpClient and CommunicationBase over loopback TCP, using EchoHandler as the
 * handler on both sides. Each test takes a free port in setUp, builds a server through create(),
 * runs it on its own thread with start(), and talks to it through plain blocking sockets whose
 * reads wait for an exact byte count. EchoHandler.connected is a static queue shared by all tests,
 * so setUp empties it, and tests poll it to reach the handler bound to a connection. tearDown
 * stops whichever server the last create() made.
 */
package com.lornelor.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 服务端和客户端的测试，只在127.0.0.1上通讯，端口在运行时选取
 */
public class CommunicationTest {
	
	private static final Charset UTF8 = Charset.forName("UTF-8");
	
	private int port;
	
	private TcpServer server;
	
	private Thread serverThread;
	
	@Before
	public void setUp() throws IOException {
		// A new port for each test; the static queue is emptied so a handler left over from an
		// earlier test is not polled here.
		port = freePort();
		EchoHandler.connected.clear();
	}
	
	@After
	public void tearDown() {
		if(server != null) {
			server.stop();
		}
	}
	
	private static int freePort() throws IOException {
		// Binding port 0 on loopback lets the system pick an unused port, and the socket is closed
		// before that number is returned for the server to bind.
		try(ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}
	
	private TcpServer create(int poolSize) throws Exception {
		server = new TcpServer(EchoHandler.class, port, poolSize, false);
		server.setInterval(100);
		return server;
	}
	
	private void start() {
		serverThread = new Thread(server);
		serverThread.start();
	}
	
	/**
	 * 连接服务端并读取问候
	 */
	private Socket connect(Charset charset) throws IOException {
		Socket socket = new Socket("127.0.0.1", port);
		// The 5 second read timeout makes a missing greeting or reply fail the test instead of
		// hanging it; each connection consumes the 5-byte greeting first so that later reads line
		// up with the answers.
		socket.setSoTimeout(5000);
		assertEquals("hello", read(socket, 5, charset));
		return socket;
	}
	
	private static String read(Socket socket, int length, Charset charset) throws IOException {
		return new String(readBytes(socket, length), charset);
	}
	
	private static byte[] readBytes(Socket socket, int length) throws IOException {
		byte[] bytes = new byte[length];
		// readFully blocks until exactly length bytes have arrived, so a reply split across TCP
		// segments is still read whole; an early end of stream throws EOFException.
		new DataInputStream(socket.getInputStream()).readFully(bytes);
		return bytes;
	}
	
	/**
	 * answerLength counts bytes, not characters: "echo: one" is 9 bytes in UTF-8, while "echo: 中文"
	 * is 6 + 2×3 = 12.
	 */
	private static String ask(Socket socket, String text, int answerLength) throws IOException {
		socket.getOutputStream().write(text.getBytes(UTF8));
		return read(socket, answerLength, UTF8);
	}
	
	/**
	 * 问候和回复都按getSentDataType()经popSentString()发送，每个连接有自己的处理对象
	 */
	@Test
	public void serverGreetsAndAnswersEachClientWithItsOwnHandler() throws Exception {
		create(2);
		start();
		try(Socket first = connect(UTF8); Socket second = connect(UTF8)) {
			// The test relies on handlers being queued in the order the connections were accepted;
			// two distinct objects show that each connection got its own handler.
			EchoHandler firstHandler = EchoHandler.connected.poll(5, TimeUnit.SECONDS);
			EchoHandler secondHandler = EchoHandler.connected.poll(5, TimeUnit.SECONDS);
			assertNotSame(firstHandler, secondHandler);
			assertEquals("echo: one", ask(first, "one", 9));
			assertEquals("echo: two", ask(first, "two", 9));
			assertEquals("echo: three", ask(second, "three", 11));
			// The two requests may reach the handler as one piece or two; awaitText joins pieces
			// until 6 characters have arrived.
			assertEquals("onetwo", firstHandler.awaitText(6));
			assertEquals("three", secondHandler.awaitText(5));
		}
	}
	
	@Test
	public void gbkTextIsDecodedAndAnsweredInGbk() throws Exception {
		Charset gbk = Charset.forName("GBK");
		create(1).setInputCharsetName("GBK");
		start();
		try(Socket socket = connect(gbk)) {
			socket.getOutputStream().write("中文".getBytes(gbk));
			// In GBK each of the two Chinese characters takes 2 bytes, so the answer is 6 + 4 = 10
			// bytes.
			assertEquals("echo: 中文", read(socket, 10, gbk));
		}
	}
	
	@Test
	public void nullCharsetPassesRawBytes() throws Exception {
		create(1).setInputCharsetName(null);
		start();
		byte[] data = {1, 2, (byte) 0xFF};
		try(Socket socket = connect(UTF8)) {
			socket.getOutputStream().write(data);
			// With no charset the bytes come back unchanged, and they are stored as a byte[] in
			// the handler's received queue.
			assertArrayEquals(data, readBytes(socket, 3));
			assertArrayEquals(data, (byte[]) EchoHandler.connected.poll(5, TimeUnit.SECONDS).received.poll(5, TimeUnit.SECONDS));
		}
	}
	
	/**
	 * 被读取分开的多字节文字留到下一段，不当作心跳
	 */
	@Test
	public void smallBufferPassesDataInPieces() throws Exception {
		// A 4-byte buffer splits the 14 UTF-8 bytes of "abcd中文efgh" (4 + 6 + 4) across reads; the
		// test expects all 10 characters to arrive intact, with no piece longer than 4.
		create(1).setBufferSize(4);
		start();
		try(Socket socket = connect(UTF8)) {
			socket.getOutputStream().write("abcd中文efgh".getBytes(UTF8));
			StringBuilder text = new StringBuilder();
			for(String piece : EchoHandler.connected.poll(5, TimeUnit.SECONDS).awaitPieces(10)) {
				assertTrue(piece, piece.length() <= 4);
				text.append(piece);
			}
			assertEquals("abcd中文efgh", text.toString());
		}
	}
	
	/**
	 * 心跳和无法解码的三个字节都没有回复，其后的多字节文字完整到达
	 */
	@Test
	public void heartbeatIsDroppedAndReadingGoesOnWhole() throws Exception {
		create(1);
		start();
		try(Socket socket = connect(UTF8)) {
			// Neither noise block may produce a reply: with the short 300 ms timeout, silence
			// shows up as SocketTimeoutException, while any byte read means a reply was sent.
			for(byte[] noise : new byte[][] {{(byte) 0xFF}, {(byte) 0xED, (byte) 0xA0, (byte) 0x80}}) {
				socket.getOutputStream().write(noise);
				socket.setSoTimeout(300);
				try {
					socket.getInputStream().read();
					fail("心跳和无法解码的数据不应有回复");
				}catch(SocketTimeoutException e) {
				}
			}
			// Restores the longer timeout, then checks that a multibyte answer (12 bytes) and a
			// later plain one both still come back whole.
			socket.setSoTimeout(5000);
			assertEquals("echo: 中文", ask(socket, "中文", 12));
			assertEquals("echo: after", ask(socket, "after", 11));
		}
	}
	
	@Test
	public void closedClientReachesDisconnected() throws Exception {
		create(1);
		start();
		Socket socket = connect(UTF8);
		EchoHandler handler = EchoHandler.connected.poll(5, TimeUnit.SECONDS);
		socket.close();
		// The latch is counted down in EchoHandler.disconnected, so this waits up to 5 seconds for
		// the server to notice the closed socket.
		assertTrue(handler.disconnect.await(5, TimeUnit.SECONDS));
		assertTrue(handler.isDisconnected());
	}
	
	/**
	 * stop()和中断服务线程都结束run并关闭端口
	 */
	@Test
	public void stopOrInterruptEndsRunAndClosesThePort() throws Exception {
		// Runs once with stop() and once with an interrupt, each time on a new port with a new
		// server; the connect-and-close shows the server was accepting before it is ended.
		for(boolean interrupt : new boolean[] {false, true}) {
			port = freePort();
			create(1);
			start();
			connect(UTF8).close();
			if(interrupt) {
				serverThread.interrupt();
			}else {
				server.stop();
			}
			serverThread.join(5000);
			assertFalse(serverThread.isAlive());
			try {
				// This connect must be refused; fail throws AssertionError, which the IOException
				// catch below does not swallow.
				new Socket("127.0.0.1", port).close();
				// 关闭通道组，使tearDown中的stop()能返回
				server.shutdownNow();
				fail("停止或中断后端口不应再接受连接");
			}catch(IOException e) {
			}
		}
	}
	
	/**
	 * 一次接受连接失败后仍继续接受新连接
	 */
	@Test
	public void acceptGoesOnAfterAFailedAccept() throws Exception {
		CommunicationBase base = new CommunicationBase(1, false);
		try {
			AsynchronousServerSocketChannel channel = AsynchronousServerSocketChannel.open(base.getAsyncChannelGroup()).bind(new InetSocketAddress("127.0.0.1", port));
			// failed() is called directly, with no accept ever started on the channel; the
			// greeting that connect() reads can only arrive if the handler went on to accept the
			// next connection.
			new ServerAcceptHandler(base, EchoHandler.class).failed(new IOException("Too many open files"), channel);
			connect(UTF8).close();
		}finally {
			base.shutdownNow();
		}
	}
	
	@Test
	public void handlerKnowsPeerAddress() throws Exception {
		create(1);
		start();
		try(Socket socket = connect(UTF8)) {
			EchoHandler handler = EchoHandler.connected.poll(5, TimeUnit.SECONDS);
			assertEquals("127.0.0.1", handler.getRemoteIp());
			// The handler's remote port equals the client's local port because both name the same
			// TCP connection.
			assertEquals(socket.getLocalPort(), handler.getRemotePort());
		}
	}
	
	/**
	 * 线程池的每种选择：1、0、大于1、-1、小于-1
	 */
	@Test
	public void everyThreadPoolChoiceServes() throws Exception {
		// Covers pool sizes 1, 0, above 1, -1 and below -1, each on its own port; the server is
		// stopped inside the loop because create() replaces the field that tearDown stops.
		for(int poolSize : new int[] {1, 0, 4, -1, -3}) {
			port = freePort();
			create(poolSize);
			start();
			try(Socket socket = connect(UTF8)) {
				assertEquals("echo: x", ask(socket, "x", 7));
			}
			server.stop();
		}
	}
	
	/**
	 * 无效的缓存区大小和未知的编码名称不改变当前设置
	 */
	@Test
	public void invalidSettingsKeepTheValueInForce() throws Exception {
		CommunicationBase base = new CommunicationBase(1, false);
		try {
			base.setBufferSize(16);
			// Zero and negative sizes must leave 16 in force, just as the unknown charset name
			// must leave GBK.
			base.setBufferSize(0);
			base.setBufferSize(-1);
			assertEquals(16, base.getBufferSize());
			base.setInputCharsetName("GBK");
			base.setInputCharsetName("no-such-charset");
			assertEquals(Charset.forName("GBK"), base.getInputCharset());
		}finally {
			base.shutdownNow();
		}
	}
	
	/**
	 * 连接时排队的文字先发给服务端，之后收到服务端的问候和回复
	 */
	@Test
	public void clientConnectsSendsAndDisconnects() throws Exception {
		create(0);
		start();
		// The override only records replies, because the inherited receiveData would queue an
		// "echo: " answer to every reply; the "hello" queued by the constructor is still sent to
		// the server.
		EchoHandler handler = new EchoHandler() {
			@Override
			public void receiveData(String data) {
				received.add(data);
			}
		};
		TcpClient tcpClient = new TcpClient(1, false);
		try {
			TcpClient.Client client = tcpClient.connect(handler, "127.0.0.1", port);
			// 16 characters: the server's 5-character greeting plus "echo: hello" (11), which
			// answers the hello the client sent.
			assertEquals("helloecho: hello", handler.awaitText(16));
			assertTrue(client.isConnected());
			// The client handler is also queued when its socket is set, so it is removed here to
			// reach the server-side handler, which must have received the client's "hello".
			EchoHandler.connected.remove(handler);
			assertEquals("hello", EchoHandler.connected.poll(5, TimeUnit.SECONDS).awaitText(5));
			assertTrue(client.sent("ping".getBytes(UTF8)));
			assertEquals("echo: ping", handler.awaitText(10));
			client.disConnect();
			assertTrue(handler.disconnect.await(5, TimeUnit.SECONDS));
		}finally {
			tcpClient.shutdownNow();
		}
	}
	
	/**
	 * 未连接完成时断开也关闭通道
	 */
	@Test
	public void clientDisconnectBeforeConnectedClosesTheChannel() throws Exception {
		TcpClient tcpClient = new TcpClient(1, false);
		try {
			AsynchronousSocketChannel channel = AsynchronousSocketChannel.open(tcpClient.getAsyncChannelGroup());
			// The channel is opened but never connected; disConnect must still close it.
			new TcpClient.Client(channel, new EchoHandler()).disConnect();
			assertFalse(channel.isOpen());
		}finally {
			tcpClient.shutdownNow();
		}
	}
	
	@Test
	public void clientConnectFailureReachesDisconnected() throws Exception {
		EchoHandler handler = new EchoHandler();
		TcpClient tcpClient = new TcpClient(1, false);
		try {
			// No server is started on this port, so the connect fails; the test expects
			// disconnected to receive an IOException and sent to refuse data.
			TcpClient.Client client = tcpClient.connect(handler, "127.0.0.1", port);
			assertTrue(handler.disconnect.await(5, TimeUnit.SECONDS));
			assertTrue(handler.disconnectError instanceof IOException);
			assertFalse(client.isConnected());
			assertFalse(client.sent("ping".getBytes(UTF8)));
		}finally {
			tcpClient.shutdownNow();
		}
	}
}
