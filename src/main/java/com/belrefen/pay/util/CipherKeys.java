package com.belrefen.pay.util;

/**
 * 还原服务端下发的加密串，交给 {@link com.belrefen.common.util.CryptoUtil#decrypt}。
 * <p>
 * 服务端把 Base64 密文做了与本地存储（DownloadInfo.encodeField）相同的字符替换：
 * "a" 换成 ","，"L" 换成 "a"，"=" 换成 "L"。这里逆向替换，得到标准 Base64 文本。
 */
public class CipherKeys {

	private CipherKeys() {
	}

	/** 还原加密串（视频 key_iv、直播/回放地址） */
	public static String decode(String src) {
		if (src == null) {
			return null;
		}
		src = src.trim();
		src = src.replace("L", "=");
		src = src.replace("a", "L");
		return src.replace(",", "a");
	}

}
