/*
 * Process-wide singleton holding an in-memory list of DownloadInfo tasks, plus edit-mode and
 * select-all flags that list rows such as DownloadingItemView read. addTask skips null tasks and
 * any task the list already contains by equals. getTasks hands out the live list, not a copy.
 */
package com.belrefen.download;

import com.belrefen.download.model.DownloadInfo;

import java.util.ArrayList;
import java.util.List;

public class DownloadQueue {
	/**  单例  */
	private static DownloadQueue instance;

	/**  下载任务列表  */
	private List<DownloadInfo> tasks = new ArrayList<DownloadInfo>();
	
	/** 编辑(多选)模式 */
	private boolean editMode;
	/**是否全选  */
	private boolean allSelected;
	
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
		// When the list is null, the whole batch is added without checks. Otherwise each item goes
		// through addTask, which drops nulls and repeats.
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
		// List.remove(Object) takes out only the first equal element.
		if(tasks.contains(task))
			tasks.remove(task);
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	public boolean isEditMode() {
		return editMode;
	}

	public void setAllSelected(boolean allSelected) {
		this.allSelected = allSelected;
	}
	
	public boolean isAllSelected(){
		return allSelected;
	}

	public List<DownloadInfo> getTasks() {
		// Callers get the queue's own list, so changes they make show up in the queue.
		return tasks;
	}
	
	/**
	 * 清空所有任务队列
	 */
	public void clearTasks(){
		// Empties the list in place and leaves both flags unchanged.
		if(tasks != null)
			tasks.clear();
	}
}
