package com.lornelor.server;

/**
 * 数据类型的枚举
 */
public enum DataType {
	
	/**
	 * 按字节处理数据，对应返回类型为byte[]，getSentDataType()方法需要返回该枚举的类型
	 */
	TypeBytes,
	
	/**
	 * 按字符串处理数据，对应返回类型为String，getSentDataType()方法需要返回该枚举的类型
	 */
	TypeString
	
}
