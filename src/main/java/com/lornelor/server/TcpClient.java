package com.lornelor.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.WritePendingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TCP 客户端
 *
 */
public class TcpClient extends CommunicationBase{
	
	private static final Logger logger = LoggerFactory.getLogger(TcpClient.class);

	/**
	 * 客户端连接类
	 *
	 */
	public static class Client{

		private AsynchronousSocketChannel channel;
		private DataHandler dataHandler;
		public Client(AsynchronousSocketChannel connector, DataHandler dataHandler){
			this.channel = connector;
			this.dataHandler = dataHandler;
		}
		/**
		 * 获取数据处理器
		 * @return DataHandler
		 */
		public DataHandler getDataHandler(){
			return dataHandler;
		}
		/**
		 * 关闭连接
		 */
		public void disConnect(){
			try{
				// The data handler is told first. An exception from either shutdown, for example on a
				// channel not yet connected, is only logged, and the channel is still closed.
				if(this.dataHandler != null){
					this.dataHandler.disConnect(new Exception("user disconnect"));
				}
				if(this.channel != null){
					this.channel.shutdownInput();
					this.channel.shutdownOutput();
					this.channel.close();
				}
			}catch(IOException | NotYetConnectedException e){
				logger.info("关闭连接：{} 失败：{}", channel, e.getMessage(), e);
			}finally{
				try{
					if(this.channel != null) this.channel.close();
				}catch(IOException e){
					logger.info("关闭连接：{} 失败：{}", channel, e.getMessage(), e);
				}
			}
		}
		/**
		 * 判断是否已连接
		 * @return boolean
		 */
		public boolean isConnected(){
			// This reports false until the data handler holds a positive remote port, even if the
			// channel is already open.
			if(getDataHandler().getRemotePort() <= 0) return false;
			if(channel != null){
				return channel.isOpen();
			}
			return false;
		}
		/**
		 * 发送数据给服务器
		 * @param bytes 待发送数据
		 * @return boolean
		 * @throws InterruptedException 
		 */
		public boolean sent(byte[] bytes) throws InterruptedException{
			if(isConnected()){
				do{
					// An interrupt ends the loop with InterruptedException, as it does during the
					// sleeps below.
					if(Thread.interrupted()){
						throw new InterruptedException();
					}
					try{
						// The returned Future is not awaited, so true means the write was started,
						// not that the bytes were delivered. An unconnected channel is retried
						// every 50 ms and a pending write every 10 ms.
						channel.write(ByteBuffer.wrap(bytes));
						return true;
					}catch(NotYetConnectedException e){
						logger.info("未连接");
						Thread.sleep(50);
					}catch(WritePendingException e){
						logger.info("发送等待中");
						System.out.println("客户端数据发送等待中");
						Thread.sleep(10);
					}
				}while(true);
			}
			return false;
		}
		
	}

	public TcpClient(int poolSize, boolean processOnce) throws Exception {
		super(poolSize, processOnce);
	}

	/**
	 * 连接到服务器
	 * @param handler 数据处理
	 * @param ip 服务器IP地址
	 * @param port 服务器端口
	 * @return Client
	 * @throws IOException
	 */
	public Client connect(DataHandler handler, String ip, int port) throws IOException {
		AsynchronousSocketChannel connector = null;
		try{
			// This returns before the connection completes, because the outcome goes to
			// ClientConnectHandler. The returned Client may therefore still be unconnected. A
			// failure before that, such as an unknown host, closes the opened channel.
			connector = AsynchronousSocketChannel.open(getAsyncChannelGroup());
			connector.setOption(StandardSocketOptions.TCP_NODELAY, true);
			connector.setOption(StandardSocketOptions.SO_REUSEADDR, true);
			connector.setOption(StandardSocketOptions.SO_KEEPALIVE, true);
			connector.connect(new InetSocketAddress(ip, port), connector, new ClientConnectHandler(this, handler));
			return new Client(connector, handler);
		}catch(IOException e){
			logger.error("连接{}:{}失败：{}", ip, port, e.getMessage(), e);
			if(connector != null) connector.close();
			throw e;
		}catch(Throwable e){
			logger.error("连接{}:{}失败：{}", ip, port, e.getMessage(), e);
			if(connector != null) connector.close();
			throw new IOException(e);
		}
	}
	
}
