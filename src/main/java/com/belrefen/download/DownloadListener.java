/*
 * Receives the xUtils callbacks for one DownloadInfo task: it writes progress and length into the
 * task, moves its state through 1, 2, 3 and 4, and saves it through the DownloadManager singleton.
 * It also serves as the Cancelable given to callers. DownloadManager stores the real xUtils
 * request here with setRequest after starting the get, and cancel forwards to that request. The
 * success, error and cancel handlers lock on the class object, so these handlers run one at a time
 * across all listener instances. onSuccess and onError also drop the listener from the manager's
 * map.
 */
package com.belrefen.download;

import com.belrefen.download.model.DownloadInfo;
import com.belrefen.util.ui.listener.UiEventListener;

import java.io.File;

public class DownloadListener implements org.xutils.common.Callback.Cancelable,org.xutils.common.Callback.CommonCallback<File>,org.xutils.common.Callback.ProgressCallback<File> {

	/** 下载回调 */
	private UiEventListener uiCallback;
	
	/** 下载请求 */
	private org.xutils.common.Callback.Cancelable request;
	/** 是否已取消下载 */
	private boolean cancelled = false;

	/**
	 * Obtained at construction; getInstance builds the manager and its database on first use.
	 */
	private DownloadManager manager = DownloadManager.getInstance();
	/** 下载任务  */
	private DownloadInfo task;
	
	public DownloadListener(DownloadInfo task,UiEventListener uiCallback) {
		this.task = task;
		this.uiCallback = uiCallback;
	}
	
	public org.xutils.common.Callback.Cancelable getRequest() {
		return request;
	}

	public void setRequest(org.xutils.common.Callback.Cancelable request) {
		this.request = request;
	}

	@Override
	public void onLoading(long total, long current, boolean isDownloading) {
		if(task != null && total > 0){
			// Multiplying before dividing keeps the long arithmetic exact, for example current
			// 2500 of total 10000 gives 250000/10000 = 25. The total > 0 check avoids dividing by
			// zero when no length is known.
			int progress = (int)(100*current/total);
			task.setProgress(progress);
			task.setFileLength(total);
		}
	}

	@Override
	public void onSuccess(File file) {
		synchronized (DownloadListener.class) {
			try {
				if (uiCallback != null) {
					uiCallback.onUiEvent((short) 9);
				}
				// 下载完成
				task.setState(2);
				// Saved before the listener is removed, so the finished state is stored even
				// though the manager stops tracking this file name right after.
				manager.saveTask(task);
				
				// 解除任务加载列表
				manager.removeListener(task);
		
		    } catch(org.xutils.ex.DbException e){
		    	org.xutils.common.util.LogUtil.e(e.getMessage(), e);
		    }
		
		}
	}

	@Override
	public void onError(Throwable error, boolean isCallbackError) {
		synchronized (DownloadListener.class) {
			try {
				if (uiCallback != null)
					uiCallback.onUiEvent((short) 16);
				// 下载失败
				task.setState(4);
				// The failed task leaves the listener map, so the next resumeTask builds a new
				// listener for it.
				manager.removeListener(task);
				manager.saveTask(task);
		
		    } catch(org.xutils.ex.DbException e){
		    	org.xutils.common.util.LogUtil.e(e.getMessage(), e);
		    }
		
		}
	}

	@Override
	public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
		synchronized (DownloadListener.class) {
			try {
				if(uiCallback != null){
					uiCallback.onUiEvent((short) 17);
				}
				// 已暂停
				task.setState(3);
				// The listener stays in the manager's map here, so resumeTask finds and reuses it
				// along with its original uiCallback.
				manager.saveTask(task);
		
		    } catch(org.xutils.ex.DbException e){
		    	org.xutils.common.util.LogUtil.e(e.getMessage(), e);
		    }
		
		}
	}

	@Override
	public void onWaiting() {

	}

	@Override
	public void onStarted() {
		task.setState(1);
	}

	@Override
	public void onFinished() {
		// Runs when the request ends, whatever the outcome, so a listener reused by resumeTask
		// starts its next request with isCancelled false.
		cancelled = false;
	}

	@Override
	public void cancel() {
		cancelled = true;
		// request is null until DownloadManager calls setRequest; until then, only the flag
		// changes.
		if(request != null)
			request.cancel();
	}
	
	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	public DownloadInfo getTask() {
		return task;
	}
}
