package com.lornelor.server;

import java.nio.channels.AsynchronousChannelGroup;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通讯处理基类，主要用于初始化线程池和定义通用参数
 * @see AsynchronousChannelGroup
 */
public class CommunicationBase {
	
	private static final Logger logger = LoggerFactory.getLogger(CommunicationBase.class);
	
	private AsynchronousChannelGroup asyncChannelGroup;
	
	private int bufferSize = 1024;
	
	private boolean processOnce;
	
	private Charset inputCharset = Charset.forName("UTF-8");
	
	/**
	 * 构造函数
	 * @param maxThreadCount 线程池最多可能的线程数量，<br/>
	 * 等于0为不限制数量；<br/>
	 * 等于1为只需要一个线程；<br/>
	 * 等于-1为不限制有延迟调度的单线程执行；<br/>
	 * 大于1为固定线程池数量<br/>
	 * 小于-1为有限制的延迟调度线程池
	 * @param processOnce 读取一组数据后是否发送数据
	 * @throws Exception 创建线程池异常
	 */
	public CommunicationBase(int maxThreadCount, boolean processOnce) throws Exception{
		
		ExecutorService executor;
		// The order matters: 1 is tested before "> 1". For example, 4 gives a fixed pool of 4
		// threads.
		if(maxThreadCount == 1) {
			executor = Executors.newSingleThreadExecutor();
		} else if(maxThreadCount == 0) {
			executor = Executors.newCachedThreadPool();
		} else if(maxThreadCount > 1) {
			executor = Executors.newFixedThreadPool(maxThreadCount);
		} else if(maxThreadCount == -1) {
			executor = Executors.newSingleThreadScheduledExecutor();
		} else {
			// Negates the count, so -3 gives a scheduled pool with 3 core threads.
			executor = Executors.newScheduledThreadPool(0 - maxThreadCount);
		}
		
		// Every channel opened in this group runs its completion handlers on this executor, and
		// the group owns it from here on.
		this.asyncChannelGroup = AsynchronousChannelGroup.withThreadPool(executor);
		
		this.processOnce = processOnce;
	}
	
	/**
	 * 获取通道组
	 * @return 通道组对象
	 * @see AsynchronousChannelGroup
	 */
	public final AsynchronousChannelGroup getAsyncChannelGroup() {
		return this.asyncChannelGroup;
	}
	
	/**
	 * 获取缓存区最大容量
	 * @return 缓存区容量
	 */
	public final int getBufferSize() {
		return this.bufferSize;
	}
	
	/**
	 * 设置缓存区最大容量，大于0时有效
	 * @param bufferSize 缓存区容量
	 */
	public void setBufferSize(int bufferSize) {
		// Zero or negative sizes are ignored, so the previous value (1024 unless set) stays.
		if(bufferSize > 0) {
			this.bufferSize = bufferSize;
		}
	}
	
	/**
	 * 获取读取的数据编码类型
	 * @return 数据编码
	 */
	public final Charset getInputCharset() {
		return this.inputCharset;
	}

	/**
	 * 设置读取的数据编码类型，未设置时默认为UTF-8
	 * @param charsetName 数据编码，为null时可读取原始字节码的数据
	 */
	public void setInputCharsetName(String charsetName) {
		try {
			// null is stored on purpose so readers pass raw bytes on. An unsupported or illegal
			// name is logged and leaves the previous charset in place.
			this.inputCharset = charsetName == null ? null : Charset.forName(charsetName);
		}catch(UnsupportedCharsetException | IllegalCharsetNameException e) {
			logger.error("指定的输入数据编码无效：{}", charsetName);
		}
	}
	
	/**
	 * 是否读取一次数据后就处理并发送数据
	 * @return true为读取一次后立即处理并发送数据，false为当有新数据时才进行一次处理并发送数据
	 */
	public final boolean isProcessOnce() {
		return this.processOnce;
	}
	
	/**
	 * 设置读取数据后的数据处理方式
	 * @param once true为读取一次后立即处理并发送数据，false为当有新数据时才进行一次处理并发送数据
	 */
	public void setProcessOnce(boolean once) {
		this.processOnce = once;
	}
	
	/**
	 * 关闭通道
	 * @see #asyncChannelGroup
	 */
	public void shutdown() {
		try {
			this.asyncChannelGroup.shutdown();
		}catch(Exception e) {
			
		}
	}
	
	/**
	 * 立即关闭通道
	 * @see #asyncChannelGroup
	 */
	public void shutdownNow() {
		try {
			this.asyncChannelGroup.shutdownNow();
		}catch(Exception e) {
		}
	}
	
	/**
	 * 等待通道终止，超时单位为微秒
	 * @see #asyncChannelGroup
	 */
	public void shutdownNow(long timeout) {
		try {
			// Only waits for the group to terminate after an earlier shutdown call. The timeout
			// counts microseconds, and interruption is swallowed.
			this.asyncChannelGroup.awaitTermination(timeout, TimeUnit.MICROSECONDS);
		}catch(Exception e) {
		}
	}
}
