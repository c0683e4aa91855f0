package com.lornelor.server;

import java.net.InetSocketAddress;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.ShutdownChannelGroupException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TCP 服务器端
 * 
 *
 */
public class TcpServer extends CommunicationBase implements Runnable{

	private static final Logger logger = LoggerFactory.getLogger(TcpServer.class);

	private AsynchronousServerSocketChannel serverChannel;
	private Class<? extends DataHandler> handlerClass;
	private long interval = 30000;
	private volatile boolean stopped = false;
	
	/**
	 * 启动服务器监听
	 * @param clazz 数据处理器
	 * @param port 监听端口
	 * @param poolSize 线程数
	 * @param processOnce 读取一组数据后是否发送数据
	 * @throws Exception
	 */
	public TcpServer(Class<? extends DataHandler> clazz, int port, int poolSize, boolean processOnce) throws Exception{
		super(poolSize, processOnce);
		// Binding happens here, so a port already in use makes the constructor fail.
		serverChannel = AsynchronousServerSocketChannel.open(getAsyncChannelGroup()).bind(new InetSocketAddress(port));
		logger.info("已监听端口：{}", port);
		handlerClass = clazz;
	}
	/**
	 * 设置轮询时间间隔（毫秒）
	 * @param interval
	 */
	public void setInterval(int interval){
		this.interval = interval;
	}
	/**
	 * 停止
	 */
	public void stop(){
		// This waits for run to close the listening channel, checking every interval/10 ms (3000
		// ms at the default 30000), then calls shutdownNow. An interrupt ends the wait early, and
		// intervals under 10 make the check repeat without pausing.
		stopped = true;
		while(serverChannel != null && serverChannel.isOpen()){
			try{
				Thread.sleep(interval / 10);
			}catch(InterruptedException e){
				break;
			}
		}
		shutdownNow();
	}

	@Override
	public void run() {
		try{
			/* 接收处理 */
			serverChannel.accept(serverChannel, new ServerAcceptHandler(this, handlerClass));
			// The stop flag is checked only between sleeps, so stopping can take up to one full
			// interval. An interrupt ends the wait and still closes the listening channel.
			while(!Thread.interrupted() && !stopped){
				try{
					Thread.sleep(interval);
				}catch(InterruptedException e){
					break;
				}
			}
			logger.debug("停止监听：{}", serverChannel.getLocalAddress());
			serverChannel.close();
		}catch(ShutdownChannelGroupException e){
			// 已停止
		}catch(Throwable e){
			logger.error("服务器异常", e);
		}finally{
			logger.info("服务器结束");
		}
	}

}
