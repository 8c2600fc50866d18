package com.belrefen.media.decoder;

/**
 * 数据接收回调 (Downloader)
 */
public interface DownloadCallback {

	/**
	 * 传输结束
	 * @param status -3: 正常结束, -2: 已取消, -1: 出错
	 */
	void onDownloadDone(short status);

	/**
	 * 收到数据
	 * @param data 数据
	 * @param length 有效长度
	 * @param offset 该段数据在文件中的偏移
	 */
	void onDataReceived(byte[] data, int length, long offset);
}
