package com.belrefen.common.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * <p>
 * MD5加密算法
 * </p>
 */
public class Md5Util {

	/**
	 * MD5加密算法
	 * 
	 * @param sInput
	 * @return
	 */
	public static String md5(String sInput) {
		String sOutput = new String();
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");// 使用MD5创建消息摘要
			// getBytes uses the platform default charset, so non-ASCII input hashes depend on it.
			// Null input throws.
			md5.update(sInput.getBytes());// 通过使用 update 方法处理数据,使指定的 byte 数组更新摘要
			byte[] encryption = md5.digest();// 通过执行诸如填充之类的最终操作完成哈希计算，生成一个 16 的 byte 数组
			StringBuffer strBuf = new StringBuffer("");
			for (int i = 0; i < encryption.length; i++) {
				int value = encryption[i];
				// Bytes are signed. Adding 256 maps -128..-1 to 128..255, and the padding below
				// keeps the result at 32 lowercase hex characters.
				if (value < 0) {
					value += 256;// 将encryption 数组转换为 16 进制字符串
				}
				if (value < 16) {
					strBuf.append("0"); // <16, append "0" in the front
				}
				strBuf.append(Integer.toHexString(value));
			}
			sOutput = strBuf.toString();
			return sOutput;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Returns "" only when MD5 is unavailable.
		return sOutput;
	}
}
