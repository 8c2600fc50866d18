package com.belrefen.media.decoder;

/**
 * 生成本地媒体服务(MediaServerRunner)的播放地址
 */
public final class UrlDecoder {

	private UrlDecoder() {
	}

	/**
	 * @param keyIndex 资源序号
	 * @return 交给 MediaPlayer 的本地地址
	 */
	public static String decode(int keyIndex) {
		return "http://127.0.0.1:" + MediaServerRunner.getPort() + "/media/" + keyIndex;
	}
}
