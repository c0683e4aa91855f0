/*
 * Holds per-connection state and the protocol hooks that the socket handlers drive: the read
 * handler passes each decoded string or raw byte array to receiveData, then, when hasSentData is
 * true, a write handler builds the reply through getSentDataType and the matching pop method. The
 * class keeps the channel, the disconnect listener and the timestamps, and disConnect ties them
 * together by marking the end, notifying the listener and the subclass, then closing the channel.
 */
package com.lornelor.server;

import com.lornelor.util.StringUtils;

import java.io.IOException;
import java.nio.channels.AsynchronousSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据处理基类，所有客户端数据处理类需要继承本类<br/>
 * 如：<br/>
 * <pre>
 * 服务端新连接客户端时会执行一次本类的hasSentData()方法<br/>
 * 客户端发来数据时会执行一次本类的receiveData()方法<br/>
 * 处理完receiveData()各方法数据后[如果有返回数据]后会执行一次getSentDataType()方法<br/>
 * 根据getSentDataType()方法的返回类型选择执行popSentBytes()或popSentString()方法<br/>
 * 并将数据发送给客户端
 * </pre>
 */
public abstract class DataHandler {
	
	private static final Logger logger = LoggerFactory.getLogger(DataHandler.class);

	private DisconnectedHandler disconnectedHandler;
	
	private AsynchronousSocketChannel socket;
	
	/**
	 * A value of -1 means the event has not happened; isDisconnected treats any other
	 * disconnectedTime as closed, while read and write times start at construction.
	 */
	private long connectedTime = -1;
	private long lastReadTime = System.currentTimeMillis();
	private long lastWriteTime = System.currentTimeMillis();
	private long disconnectedTime = -1;
	private Throwable lastException;
	
	/**
	 * 该方法在有客户端数据到来时调用
	 * @param data 客户端发来的数据，可根据需要转换成相应的数值或模型对象
	 */
	public abstract void receiveData(String data);
	
	/**
	 * 该方法在有客户端数据到来时调用
	 * @param data 客户端发来的数据，可根据需要转换成相应的数值或模型对象
	 */
	public abstract void receiveData(byte[] data);
	
	/**
	 * 在处理完数据[如果有返回数据]时调用
	 * @return 要发送给客户端的数据类型，和popSentString()或popSentBytes()方法对应
	 * @see #popSentBytes()
	 * @see #popSentString()
	 */
	public abstract DataType getSentDataType();
	
	/**
	 * 该方法和getSentDataType()方法返回TypeBytes时对应,即结尾需要返回byte[]数组
	 * @return 发送要发送字节数组
	 * @see #getSentDataType()
	 */
	public abstract byte[] popSentBytes();
	
	/**
	 * 和getSentDataType()方法返回TypeString时对应,即结尾需要返回字符串
	 * @return 发送要发送字符串数据
	 * @see #getSentDataType()
	 */
	public abstract String popSentString();
	
	/**
	 * 当前是否有要发送的数据
	 * @return 是否有发送数据
	 */
	public abstract boolean hasSentData();

	/**
	 * 在客户端断开连接时调用
	 * @param error 断开原因
	 */
	protected abstract void disconnected(Throwable error);
	
	/**
	 * 断开连接，关闭所有读取和写入通道并关闭连接
	 * @param error 断开原因
	 */
	public void disConnect(Throwable error) {
		// Only the first call records the cause and time, so later calls keep the original error;
		// the listener, the subclass hook and the channel close still run on every call.
		if(!this.isDisconnected()) {
			this.lastException = error;
			if(error != null) {
				if(logger.isDebugEnabled())logger.debug("断开连接：{}", error.toString());
			}
			this.disconnectedTime = System.currentTimeMillis();
		}	
		if(this.disconnectedHandler != null) {
			// With ServerAcceptHandler as listener, it removes the map entry and calls disConnect
			// again; that nested call finds no entry, so the recursion stops after one round and
			// disconnected(error) runs twice.
			this.disconnectedHandler.disconnected(error, this.socket);
		}
		this.disconnected(error);
		if(socket != null) {
			try {
				socket.shutdownInput();
				socket.shutdownOutput();
				socket.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * 当前连接是否已经断开
	 * @return 连接是否已经断开
	 */
	public boolean isDisconnected() {
		if(this.disconnectedTime != -1) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * 获取通讯的对端连接地址
	 * @return 连接地址，形如:"/203.0.113.5:6507"
	 */
	public final String getRemoteAddress() {
		if(this.socket != null) {
			try {
				// Falls back to the local address when the remote one cannot be read, and gives an
				// empty string when neither can be read or no channel is set.
				return this.socket.getRemoteAddress().toString();
			} catch (IOException e) {
				try {
					return this.socket.getLocalAddress().toString();
				} catch (IOException e1) {
					return "";
				}
			}	
		}else {
			return "";
		}
	}
	
	/**
	 * 获取通讯的对端连接的IP地址
	 * @return IP地址
	 */
	public final String getRemoteIp() {
		String address;
		if((address=this.getRemoteAddress()).length() > 0) {
			int start = address.indexOf('/');
			int end = address.lastIndexOf(':');
			return address.substring(start>=0?start+1:0, end>0?end:address.length());
		}else {
			return "";
		}
	}

	/**
	 * 获取通讯的对端连接的端口号
	 * @return 连接端口
	 */
	public final int getRemotePort() {
		String address;
		if((address=this.getRemoteAddress()).length() > 0) {
			int index = address.lastIndexOf(':');
			return StringUtils.toInt(address.substring(index>=0?index+1:0), -1);
		}else {
			return -1;
		}
	}

	public void setDisconnectedHandler(DisconnectedHandler disconnectedHandler) {
		this.disconnectedHandler = disconnectedHandler;
	}

	/**
	 * 获取通讯连接，即对方连接后的通道
	 * @return 正在通讯的连接
	 */
	public final AsynchronousSocketChannel getSocket() {
		return socket;
	}

	public void setSocket(AsynchronousSocketChannel socket) {
		this.socket = socket;
	}

	/**
	 * 获取连接建立时间
	 * @return 连接时间
	 */
	public final long getConnectedTime() {
		return this.connectedTime;
	}
	
	public final void setConnectedTime(long connectedTime) {
		this.connectedTime = connectedTime;
	}
	
	public final long getDisconnectedTime() {
		return this.disconnectedTime;
	}
	
	/**
	 * 数据处理或转发时出现的异常
	 * @return 异常
	 */
	public final Throwable getLastException() {
		return this.lastException;
	}
	
	public final void setLastException(Throwable throwable) {
		this.lastException = throwable;
	}
	
	public final long getLastReadTime() {
		return this.lastReadTime;
	}
	
	public final void setLastReadTime(long time) {
		this.lastReadTime = time;
	}
	
	public final long getLastWriteTime() {
		return this.lastWriteTime;
	}
	
	public final void setLastWriteTime(long time) {
		this.lastWriteTime = time;
	}
}
