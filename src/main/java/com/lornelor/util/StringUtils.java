package com.lornelor.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 字符串工具类
 */
public class StringUtils {
	
	private static final Logger logger = LoggerFactory.getLogger(StringUtils.class);
	
	/**
	 * 将字符串转换为整数
	 * @param value 要转换的字符串
	 * @param defaultValue 为null或不是数字时返回的默认值
	 * @return 转换后的整数
	 */
	public static int toInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value);
		}catch(NumberFormatException e) {
			logger.debug("无法转换为整数：{}", value);
			return defaultValue;
		}
	}
}
