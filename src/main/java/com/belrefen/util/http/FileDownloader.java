/*
 * Runs an HttpClient download on its own thread and relays each event to a listener on the main
 * thread. The client calls this object's callbacks on the download thread, and each one posts a
 * message with code 1, 2, 4, 8 or 16 to a main-looper handler that calls the listener. Progress
 * becomes whole percents and is posted only when it rises. The first completion, cancel or error
 * sets stopped, after which the handler drops every later message. Messages are also dropped while
 * no listener is set.
 */
package com.belrefen.util.http;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;

public class FileDownloader extends Thread implements HttpClient.DownloadListener {

	private String url;

	private HttpClient client;

	private File targetFile;

	private Handler handler;

	private HttpClient.DownloadListener listener;

	/**
	 * Set and read only inside the main-thread handler.
	 */
	private boolean stopped;

	private int lastProgress = 0;

	public FileDownloader(String url, File targetFile) {
		this.url = url;
		this.targetFile = targetFile;

		client = new HttpClient();
		// 7200000 ms is two hours for both the connect and read limits.
		client.setConnectTimeout(7200000).setReadTimeout(7200000);
		handler = new EventHandler();
		stopped = false;
	}

	public void setListener(HttpClient.DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		client.download(url, targetFile, this);
	}

	@Override
	public void onStart() {
		handler.sendEmptyMessage(1);
	}

	@Override
	public void onProgress(long download, long total) {
		Message msg = handler.obtainMessage();

		// Example: 512 of 2048 bytes gives 25. When the content length is unknown, total is -1,
		// percent is negative and nothing is posted.
		int percent = (int) (100 * download / total);
		if (percent > lastProgress) {
			lastProgress = percent;
			msg.arg1 = percent;
			msg.what = 2;
			msg.sendToTarget();
		}
	}

	@Override
	public void onCompleted() {
		handler.sendEmptyMessage(4);
	}

	@Override
	public void onCancelled() {
		// The partial file is removed before the listener hears of the cancel.
		if (targetFile != null && targetFile.exists()) {
			targetFile.delete();
		}
		handler.sendEmptyMessage(8);
	}

	@Override
	public void onError(Exception e) {
		Message msg = handler.obtainMessage();
		msg.obj = e;
		msg.what = 16;
		msg.sendToTarget();
	}

	@SuppressLint("HandlerLeak")
	class EventHandler extends Handler {

		public EventHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			if (listener == null || stopped) {
				return;
			}
			switch (msg.what) {
			case 1:// onStart
				listener.onStart();
				break;
			case 2:// onProgress
				// The listener receives a percent out of 100, not byte counts.
				listener.onProgress(msg.arg1, 100);
				break;
			case 4:// onCompleted
				stopped = true;
				listener.onCompleted();
				break;
			case 8:// onCancelled
				stopped = true;
				listener.onCancelled();
				break;
			case 16:// onError
				stopped = true;
				Exception e = (Exception) msg.obj;
				listener.onError(e);
				break;
			default:
				break;
			}
		}
	}
}
