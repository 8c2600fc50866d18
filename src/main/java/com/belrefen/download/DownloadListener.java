package com.belrefen.download;

import com.belrefen.download.model.DownloadInfo;
import com.belrefen.util.ui.listener.UiEventListener;

import java.io.File;

public class DownloadListener implements org.a.b.a_2.b_2,org.a.b.a_2.d<File>,org.a.b.a_2.f<File> {

	/** 下载回调 */
	private UiEventListener uiCallback;
	
	/** 下载请求 */
	private org.a.b.a_2.b_2 request;
	/** 是否已取消下载 */
	private boolean paused = false;

	private DownloadManager manager = DownloadManager.getInstance();
	/** 下载任务  */
	private DownloadInfo task;
	
	public DownloadListener(DownloadInfo task,UiEventListener uiCallback) {
		this.task = task;
		this.uiCallback = uiCallback;
	}
	
	public org.a.b.a_2.b_2 getRequest() {
		return request;
	}

	public void setRequest(org.a.b.a_2.b_2 request) {
		this.request = request;
	}

	@Override
	public void a(long total, long current, boolean isDownloading) {
		if(task != null){
			int progress = (int)(100*current/total);
			task.setProgress(progress);
			task.setFileLength(total);
		}
	}

	@Override
	public void a(File file) {
		synchronized (DownloadListener.class) {
			try {
				if (uiCallback != null) {
					uiCallback.onEvent((short) 9);
				}
				// 下载完成
				task.setState(2);
				manager.saveTask(task);
				
				// 解除任务加载列表
				manager.removeListener(task);
		
		    } catch(org.a.e.b_2 e){
		    	org.a.b.b.e.b(e.getMessage(), e);
		    }
		
		}
	}

	@Override
	public void a(Throwable error, boolean isCallbackError) {
		synchronized (DownloadListener.class) {
			try {
				if (uiCallback != null)
					uiCallback.onEvent((short) 16);
				// 下载失败
				task.setState(4);
				manager.removeListener(task);
				manager.saveTask(task);
		
		    } catch(org.a.e.b_2 e){
		    	org.a.b.b.e.b(e.getMessage(), e);
		    }
		
		}
	}

	@Override
	public void a(org.a.b.a_2.c cursor) {
		synchronized (DownloadListener.class) {
			try {
				if(uiCallback != null){
					uiCallback.onEvent((short) 17);
				}
				// 已暂停
				task.setState(3);
				manager.saveTask(task);
		
		    } catch(org.a.e.b_2 e){
		    	org.a.b.b.e.b(e.getMessage(), e);
		    }
		
		}
	}

	@Override
	public void b() {

	}

	@Override
	public void c() {
		task.setState(1);
	}

	@Override
	public void d() {
		paused = false;
	}

	@Override
	public void e() {
		paused = true;
		if(request != null)
			request.e();
	}
	
	@Override
	public boolean f() {
		return paused;
	}

	public DownloadInfo getTask() {
		return task;
	}
}
