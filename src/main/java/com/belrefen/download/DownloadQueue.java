package com.belrefen.download;

import com.belrefen.download.model.DownloadInfo;

import java.util.ArrayList;
import java.util.List;

public class DownloadQueue {
	/**  单例  */
	private static DownloadQueue instance;

	/**  下载任务列表  */
	private List<DownloadInfo> tasks = new ArrayList<DownloadInfo>();
	
	/** 仅在wifi下载 */
	private boolean wifiOnly;
	/**是否正在下载  */
	private boolean downloading;
	
	private DownloadQueue(){}
	
	/**
	 * 获取单例对象
	 */
	public static final DownloadQueue getInstance(){
		synchronized (DownloadQueue.class) {
			if(instance == null)
				instance = new DownloadQueue();
			return instance;
		}
	}
	
	/**
	 * 任务入队
	 */
	public void addTask(DownloadInfo task){
		if(task == null)
			return;
		if(tasks == null)
			tasks = new ArrayList<DownloadInfo>();
		if(!tasks.contains(task))
			tasks.add(task);
	}
	
	/**
	 * 批量入队
	 */
	public void addTasks(List<DownloadInfo> tasks){
		if(tasks != null && tasks.size() >= 1){
			if(this.tasks == null){
				this.tasks = new ArrayList<DownloadInfo>();
				this.tasks.addAll(tasks);
			}else{
				for (DownloadInfo task : tasks) {
					addTask(task);
				}
			}
		}
	}
	
	/**
	 * 任务出队
	 */
	public void removeTask(DownloadInfo task){
		if(task == null)
			return;
		if(tasks == null)
			tasks = new ArrayList<DownloadInfo>();
		if(tasks.contains(task))
			tasks.remove(task);
	}

	public void setWifiOnly(boolean wifiOnly) {
		this.wifiOnly = wifiOnly;
	}

	public boolean isWifiOnly() {
		return wifiOnly;
	}

	public void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}
	
	public boolean isDownloading(){
		return downloading;
	}

	public List<DownloadInfo> getTasks() {
		return tasks;
	}
	
	/**
	 * 清空所有任务队列
	 */
	public void clearTasks(){
		if(tasks != null)
			tasks.clear();
	}
}
