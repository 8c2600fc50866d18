/*
 * Derives a local file name for an audio URL by prefixing "audio_" to its last path segment.
 */
package com.belrefen.common.util;

/**
 * <p>
 * 获取下载音频的应用ID
 * </p>
 * 
 */
public final class AudioUtil {

	public static String appKey = "YOUR_APP_KEY";
	private static final String FILE_NAME = "audio_";

	/**
	 * 根据音频url生成文件名
	 * 
	 * @param url
	 * @return
	 */
	public static final String getAudioFileName(String url, int index) {
		StringBuffer sb = new StringBuffer();
		// An empty URL or one without "/" yields an empty string.
		if (!StringUtil.isEmpty(url) && url.contains("/")) {
			sb.append(FILE_NAME).append(url.substring(url.lastIndexOf("/") + 1));
		}
		return sb.toString();
	}
}
