/*
 * Events that PdfDownloader reports to its owner during a download attempt.
 */
package com.belrefen.course.download;

public interface DownloadCallback {

	void onStart();
	
	void onLocked();
	
	void onReady();
	
	void onProgress(int progress);
	
	void onComplete();
	
	void onFailed();
}
