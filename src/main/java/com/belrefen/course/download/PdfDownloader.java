/*
 * Downloads a handout PDF into app storage and relays the outcome through a DownloadCallback.
 * Callers construct it and call setListener, setCourse and setUrl before startDownload; setUrl
 * also derives the local file. The FileDownloader that startDownload creates calls back into this
 * object, which forwards each event to the callback.
 */
package com.belrefen.course.download;

import android.app.Activity;
import android.content.Context;

import com.belrefen.account.UserInfo;
import com.belrefen.common.util.FileUtil;
import com.belrefen.common.util.StringUtil;
import com.belrefen.course.model.CoursePart;
import com.belrefen.util.http.FileDownloader;
import com.belrefen.util.http.HttpClient;
import com.sylera.snail.cpa.AccountActivity;

import java.io.File;

public class PdfDownloader implements HttpClient.DownloadListener {

	private Context context;
	private DownloadCallback listener;
	private CoursePart course;

	private String url;
	private File file;

	private FileDownloader downloadTask;

	public PdfDownloader(Context context) {
		this.context = context;
	}
	
	/**
	 * Checks run in this order. If the user is not logged in, the account screen opens, and
	 * context must then be an Activity. An unfinished course reports onLocked, and a missing or
	 * non-http url reports onReady. Only after all three checks does the download start.
	 */
	public void startDownload() {
		if (!UserInfo.getInstance().isLoggedIn()) {
			AccountActivity.launch((Activity) context,
					(short) 1);
			return;
		}
		if (null != course && !course.isFinished()) {
			listener.onLocked();
			return;
		}

		if (StringUtil.isEmpty(url) || !url.startsWith("http")) {
			listener.onReady();
			return;
		}

		listener.onStart();
		downloadTask = new FileDownloader(url, file);
		downloadTask.setListener(this);
		downloadTask.start();

	}

	@Override
	public void onStart() {

	}

	@Override
	public void onProgress(long size, long total) {
		// Forwards the downloaded size cast to int and drops total.
		listener.onProgress((int) size);
	}

	@Override
	public void onCompleted() {
		listener.onComplete();
	}

	@Override
	public void onCancelled() {
	}

	@Override
	public void onError(Exception e) {
		listener.onFailed();
	}

	public void setListener(DownloadCallback listener) {
		this.listener = listener;
	}

	public void setCourse(CoursePart course) {
		this.course = course;
	}

	public void setUrl(String url) {
		this.url = url;
		if (!StringUtil.isEmpty(url) && url.startsWith("http")) {
			// The file name keeps the url's last slash, so a url ending in /b.pdf becomes child
			// "/b.pdf" of the handout/pdf directory.
			file = new File(FileUtil.getDiskFilesDir(context, "handout/pdf"),
					url.substring(url.lastIndexOf("/"))); 
		}
	}

	public boolean isDownloaded() {
		if (null == file) {
			return false;
		}
		return file.exists();
	}

	public String getFilePath() {
		return null == file ? "" : file.getAbsolutePath();
	}

}
