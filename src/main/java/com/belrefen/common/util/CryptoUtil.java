package com.belrefen.common.util;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 解密服务端下发的加密串（直播/回放地址、视频 key_iv）。
 * <p>
 * data 为 Base64 文本（先经 {@link com.belrefen.pay.util.CipherKeys} 还原），
 * 密文为 AES/CBC、以 \0 补齐到 16 字节（NoPadding，调用方在第一个 \0 处截断）。
 * key、iv 为请求 token（32 位十六进制 MD5）的前后两半，各 16 个字符按 ASCII 取字节。
 */
public class CryptoUtil {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private CryptoUtil() {
	}

	public static String decrypt(String data, String key, String iv) {
		if (StringUtil.isEmpty(data) || StringUtil.isEmpty(key)
				|| StringUtil.isEmpty(iv)) {
			return null;
		}
		try {
			byte[] encrypted = Base64.decode(data, Base64.DEFAULT);
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE,
					new SecretKeySpec(key.getBytes(UTF8), "AES"),
					new IvParameterSpec(iv.getBytes(UTF8)));
			return new String(cipher.doFinal(encrypted), UTF8);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
