/*
 * Singleton that starts, resumes, pauses and deletes file downloads through xUtils HTTP. It keeps
 * each DownloadInfo in the local download.db and one DownloadListener per file name in a
 * concurrent map. prepareDownload looks up an existing record and merges the current student id
 * into its comma-separated list. It then either starts a request or, when the file is already on
 * disk, marks the task complete. pauseTask cancels through the request stored on the listener, and
 * the listeners write state back through saveTask and removeListener. All requests share one
 * PriorityExecutor of pool size 2.
 */
package com.belrefen.download;

import com.belrefen.account.UserInfo;
import com.belrefen.common.util.AudioUtil;
import com.belrefen.common.util.StringUtil;
import com.belrefen.download.model.DownloadInfo;
import com.belrefen.knowledge.model.KnowledgeAudio;
import com.belrefen.util.ui.listener.UiEventListener;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.xutils.common.task.PriorityExecutor;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;

public class DownloadManager {

	/** 下载线程数 */
	private final Executor executor = new PriorityExecutor(2, true);

	/** 下载任务数据库 */
	private org.xutils.DbManager db;
	/** 下载任务列表 */
	private final ConcurrentHashMap<String, DownloadListener> listeners = new ConcurrentHashMap<String, DownloadListener>(5);

	/** 模式 单例 */
	private static DownloadManager instance;

	/**
	 * getDb repeats this same configuration if db is ever null.
	 */
	private DownloadManager() {
		org.xutils.DbManager.DaoConfig daoConfig = new org.xutils.DbManager.DaoConfig();
		daoConfig.setDbName("download.db");
		daoConfig.setDbVersion(1);
		db = org.xutils.x.getDb(daoConfig);
	}

	/**
	 * The whole check-and-create runs under the class lock, so concurrent first calls still build
	 * only one manager and one database handle.
	 */
	public static DownloadManager getInstance() {
		synchronized (DownloadManager.class) {
			if (instance == null)
				instance = new DownloadManager();
			return instance;
		}
	}

	/**
	 * 开始下载
	 */
	private void startDownload(DownloadInfo task, UiEventListener uiCallback,
			boolean isinsert) {
		try {
			// 下载过程的监听
			DownloadListener downCallback = listeners.get(task.getFileName());
			// An existing listener is reused as is, so the uiCallback passed now is ignored in
			// that case.
			if (downCallback == null) {
				downCallback = new DownloadListener(task, uiCallback);
				listeners.put(task.getFileName(), downCallback);
			}

			// 启动下载任务
			RequestParams request = new RequestParams(task.getDownloadUrl());
			request.setAutoResume(task.isAutoResume());
			request.setAutoRename(task.isAutoRename());
			request.setSaveFilePath(task.getFileSavePath());
			request.setExecutor(executor);
			request.setCancelFast(true);
			
			// get returns the Cancelable for the running request; storing it on the listener is
			// what lets pauseTask and DownloadListener.cancel stop it later.
			downCallback.setRequest(org.xutils.x.http().get(request, downCallback));
			
			// isinsert picks saveBindingId for a new row, or saveOrUpdate for a task whose
			// recordId was copied from the matched row.
			if (isinsert) {
				db.saveBindingId(task);
			} else {
				db.saveOrUpdate(task);
			}
		} catch (Exception ex) {
			// Any failure is only logged. If the request set-up throws, the task is not saved
			// either, and the caller gets no signal.
			LogUtil.e(ex.getMessage(), ex);
		}
	}

	public void saveTask(DownloadInfo task) throws org.xutils.ex.DbException {
		// Passes an empty column array. A DbException goes back to the listener callbacks, which
		// log it.
		db.update(task, new String[0]);
	}

	/**
	 * 开始下载
	 */
	public final void prepareDownload(DownloadInfo task,
			UiEventListener uiCallback) {
		try {
			boolean isinsert = true;

			DownloadInfo info = null;
			// Type 2 matches on course and audio id, type 3 on knowledge and audio id. Any other
			// type, or no match, falls through to the file-name lookup.
			if (task.getType() == 2) {
				// 根据课程id和音频id判断是否已添加过下载任务
				info = getInstance()
						.getDb()
						.selector(DownloadInfo.class)
						.where("courseId", "in", new long[] { task.getCourseId() })
						.and("audioId", "in", new long[] { task.getAudioId() }).findFirst();
			} else if (task.getType() == 3) {
				// 根据考点id和音频id判断是否已添加过下载任务
				info = getInstance()
						.getDb()
						.selector(DownloadInfo.class)
						.where("knowledgeId", "in",
								new long[] { task.getKnowledgeId() })
						.and("audioId", "in", new long[] { task.getAudioId() }).findFirst();
			}
			// A row found only by file name leaves isinsert true, so that row's recordId is not
			// copied and the task is saved as a new row.
			if (info == null) {
				// 根据文件名判断是否以添加过下载任务
				info = getInstance().getDb().selector(DownloadInfo.class)
						.where("fileName", "in", new String[] { task.getFileName() })
						.findFirst();
			} else {
				isinsert = false;
			}

			String studentId = String.valueOf(UserInfo.getInstance()
					.getStudentId());
			// 判断是否已经添加下载任务
			if (info != null) {
				String studentIds = info.getStudentIds();
				if (StringUtil.isEmpty(studentIds)) {
					task.setStudentIds(studentId);
				} else {
					// A match by file name alone gives the task just this student. Otherwise the
					// id is appended unless it is already listed. Wrapping both sides in commas
					// avoids partial hits: with "12,34" and student 3, ",12,34," lacks ",3,",
					// giving "12,34,3".
					if (isinsert) {
						task.setStudentIds(studentId);
					} else if (!("," + studentIds + ",").contains("," + studentId + ",")) {
						// 追加当前学生id
						StringBuffer stuinfo = new StringBuffer(studentIds);
						stuinfo.append(",").append(studentId);
						task.setStudentIds(stuinfo.toString());
					} else {
						task.setStudentIds(studentIds);
					}
				}

				// 判断文件是否已下载
				File pathFile = new File(task.getFileSavePath());
				// Only the final save path is checked. While it is absent, the download is started
				// through startDownload, which reuses any mapped listener.
				if (!pathFile.exists()) {// 未开始下载

					// 添加下载任务
					if (!isinsert)
						task.setRecordId(info.getRecordId());
					startDownload(task, uiCallback, isinsert);

				} else {// 已下载完成
					// The file already on disk is recorded as complete from its real size, without
					// any network request.
					task.setState(2);
					task.setProgress(100);
					task.setFileLength(pathFile.length());
					// 存入数据库
					if (isinsert) {
						db.saveBindingId(task);
					} else {
						task.setRecordId(info.getRecordId());
						db.saveOrUpdate(task);
					}

					// Same event code 9 that DownloadListener.onSuccess sends.
					if (uiCallback != null)
						uiCallback.onUiEvent((short) 9);
				}

			} else {// 未开始下载

				// 下载过程的监听
				DownloadListener downCallback = new DownloadListener(task,
						uiCallback);
				// 启动下载任务
				RequestParams request = new RequestParams(task.getDownloadUrl());
				// 设置断点续传
				request.setAutoResume(task.isAutoResume());
				// Same request set-up as startDownload, but this branch always builds a new
				// listener, replacing any listener already mapped to this file name.
				request.setAutoRename(task.isAutoRename());
				request.setSaveFilePath(task.getFileSavePath());
				// 设置下载线程
				request.setExecutor(executor);
				request.setCancelFast(true);
				// 设置请求
				downCallback.setRequest(org.xutils.x.http().get(request, downCallback));
				// 设置监听
				listeners.put(task.getFileName(), downCallback);
				// 设置学生id
				task.setStudentIds(studentId);

				// 存入数据库
				db.saveBindingId(task);
			}

		} catch (Exception ex) {
			// Errors are logged and swallowed, so a request may be running even though the
			// database write failed.
			LogUtil.e(ex.getMessage(), ex);
		}
	}

	/**
	 * 判断音频是否已下载
	 */
	public boolean isDownloaded(KnowledgeAudio audio) {
		try {
			// Always false when no user is logged in.
			if (UserInfo.getInstance().isLoggedIn()) {
				String fileName;

				// Uses the audio URL when isDone is true and isFree is false, otherwise the free
				// URL; AudioUtil turns either into the stored file name.
				if (audio.isDone() && !audio.isFree()) {
					fileName = AudioUtil.getAudioFileName(
							audio.getAudioUrl(),
							3);
				} else {
					fileName = AudioUtil.getAudioFileName(
							audio.getFreeUrl(),
							3);
				}

				DownloadInfo info = getInstance().getDb()
						.selector(DownloadInfo.class)
						.where("fileName", "in", new String[] { fileName }).findFirst();
				if (info != null) {
					String studentIds = info.getStudentIds();
					// True only if this student is in the record's list, the state is 2, and the
					// saved file exists with non-zero length.
					if (!StringUtil.isEmpty(studentIds)
							&& ("," + studentIds + ",").contains(","
									+ UserInfo.getInstance().getStudentId() + ",")
							&& info.getState() == 2) {
						// 检查文件是否存在且不为0
						File saveDir = new File(info.getFileSavePath());
						if (saveDir.exists() && saveDir.length() > 0) {
							return true;
						}
					}
				}
			}
		} catch (Exception ex) {

		}
		// Any exception during the lookup also ends here as false.
		return false;
	}

	/**
	 * Creates the database lazily with the constructor's configuration when db is null.
	 */
	public org.xutils.DbManager getDb() {
		if (db == null) {
			org.xutils.DbManager.DaoConfig daoConfig = new org.xutils.DbManager.DaoConfig();
			daoConfig.setDbName("download.db");
			daoConfig.setDbVersion(1);
			db = org.xutils.x.getDb(daoConfig);
		}
		return db;
	}

	/**
	 * 删除下载任务
	 */
	public void deleteTask(DownloadInfo info) throws org.xutils.ex.DbException {
		// The row is deleted first. If that throws, the file, its .tmp sibling and the running
		// request are all left alone.
		db.delete(info);
		File file = new File(info.getFileSavePath());
		if (file.exists())
			file.delete();
		File tmpFile = new File(info.getFileSavePath() + ".tmp");
		if (tmpFile.exists())
			tmpFile.delete();
		// 取消下载任务
		pauseTask(info);
	}

	/**
	 * 恢复下载
	 */
	public final void resumeTask(DownloadInfo task, UiEventListener uiCallback) {
		try {
			DownloadListener downCallback = listeners.get(task.getFileName());
			// Reuses the mapped listener when there is one, keeping its original uiCallback.
			if (downCallback == null) {
				// 下载过程的监听
				downCallback = new DownloadListener(task, uiCallback);
				// 加入到下载任务列表
				listeners.put(task.getFileName(), downCallback);
			}

			// 启动下载任务
			RequestParams request = new RequestParams(task.getDownloadUrl());
			request.setAutoResume(task.isAutoResume());
			request.setAutoRename(task.isAutoRename());
			request.setSaveFilePath(task.getFileSavePath());
			request.setExecutor(executor);
			request.setCancelFast(true);
			downCallback.setRequest(org.xutils.x.http().get(request, downCallback));

			// saveOrUpdate keeps the existing row when the task carries its recordId.
			db.saveOrUpdate(task);
		} catch (Exception ex) {
			LogUtil.e(ex.getMessage(), ex);
		}
	}

	/**
	 * 暂停任务
	 */
	public void pauseTask(DownloadInfo info) {
		// Each missing piece (task, listener or stored request) makes the call a silent no-op.
		if (info == null)
			return;
		DownloadListener call = listeners.get(info.getFileName());
		if (call == null)
			return;
		// Cancels the stored request directly rather than through DownloadListener.cancel, so the
		// listener's cancelled flag is not set.
		org.xutils.common.Callback.Cancelable request = call.getRequest();
		if (request == null)
			return;
		request.cancel();
	}

	/**
	 * 查找任务
	 */
	public final DownloadInfo findTask(DownloadInfo task) {
		if (task == null)
			return null;
		// Returns the listener's own task object, which receives the progress updates, rather than
		// the instance passed in; null when no listener is mapped to the file name.
		DownloadListener listener = listeners.get(task.getFileName());
		if (listener == null)
			return null;
		return listener.getTask();
	}

	/**
	 * 移除任务的下载监听
	 */
	public void removeListener(DownloadInfo task) {
		try {
			String fileName = task.getFileName();
			// ConcurrentHashMap rejects a null key, so a task without a file name throws here; the
			// exception is caught and printed.
			if(listeners.containsKey(fileName))
				listeners.remove(fileName);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	
}
