/*
 * Reads a remote file over HTTP, optionally only a byte range of it, and passes the bytes to a
 * callback on the calling thread. connect makes a separate request only to learn the total length.
 * setRange must be called before download for the range to apply. cancel may run on another
 * thread: it sets the volatile flag and disconnects the active connection, so a blocked read ends.
 * Once the transfer ends, download calls onDownloadDone with DONE, CANCELLED or FAILED.
 */
package com.belrefen.media.decoder;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 按区间(Range)读取远程文件的下载器，download 在调用线程上同步执行
 */
public class Downloader {

	/** 正常结束 */
	public static final short DONE = -3;
	/** 已取消 */
	public static final short CANCELLED = -2;
	/** 出错 */
	public static final short FAILED = -1;

	private final String url;
	private long contentLength;
	private long rangeStart;
	private long rangeEnd = -1;
	private volatile boolean cancelled;
	private volatile HttpURLConnection connection;

	public Downloader(String url) {
		this.url = url;
	}

	/**
	 * 连接服务器，取得文件总长度 (只读响应头)
	 */
	public void connect() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.connect();
			if (conn.getResponseCode() / 100 == 2) {
				contentLength = conn.getContentLengthLong();
			}
			// getContentLengthLong gives -1 when the server sends no length; that case and any
			// exception are stored as 0.
			if (contentLength < 0) {
				contentLength = 0;
			}
		} catch (Exception e) {
			contentLength = 0;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public long getContentLength() {
		return contentLength;
	}

	/**
	 * 设置读取区间 [start, end]，end < 0 表示到文件末尾
	 */
	public void setRange(long start, long end) {
		rangeStart = start;
		rangeEnd = end;
	}

	/**
	 * 同步下载，数据逐段交给 callback
	 */
	public void download(DownloadCallback callback) {
		cancelled = false;
		short status = DONE;
		InputStream in = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			connection = conn;
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// A Range header is sent only when a range was set: start 100 with end -1 gives
			// bytes=100-, and start 0 with end 499 gives bytes=0-499.
			if (rangeStart > 0 || rangeEnd >= 0) {
				conn.setRequestProperty("Range", "bytes=" + rangeStart + "-" + (rangeEnd >= 0 ? String.valueOf(rangeEnd) : ""));
			}
			int code = conn.getResponseCode();
			if (code / 100 != 2) {
				status = FAILED;
			} else {
				// Offsets given to the callback are absolute file positions. After a 206 reply
				// they start at rangeStart; a 200 reply carries the whole file, so counting starts
				// at 0.
				long offset = code == HttpURLConnection.HTTP_PARTIAL ? rangeStart : 0;
				in = conn.getInputStream();
				byte[] buffer = new byte[16 * 1024];
				int n;
				// The flag is checked before each read. The same buffer is refilled on every pass,
				// so the callback must copy any bytes it keeps before returning.
				while (!cancelled && (n = in.read(buffer)) != -1) {
					if (n > 0) {
						callback.onDataReceived(buffer, n, offset);
						offset += n;
					}
				}
				if (cancelled) {
					status = CANCELLED;
				}
			}
		} catch (Exception e) {
			// When cancel disconnects during a read, the flag is already set, so the resulting
			// exception is reported as CANCELLED rather than FAILED.
			status = cancelled ? CANCELLED : FAILED;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
			if (conn != null) {
				conn.disconnect();
			}
			// Cleared so that a later cancel finds no connection to disconnect.
			connection = null;
		}
		callback.onDownloadDone(status);
	}

	/**
	 * 取消下载
	 */
	public void cancel() {
		// The flag is set before the disconnect, so when the pending read fails the download
		// thread already sees it as cancelled.
		cancelled = true;
		HttpURLConnection conn = connection;
		if (conn != null) {
			try {
				conn.disconnect();
			} catch (Exception e) {
			}
		}
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
