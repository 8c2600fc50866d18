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

import org.a.b.a.c;
import org.a.b.b.e;
import org.a.f.f_2;

public class DownloadManager {

	/** 下载线程数 */
	private final Executor executor = new c(2, true);

	/** 下载任务数据库 */
	private org.a.a_2 downloader;
	/** 下载任务列表 */
	private final ConcurrentHashMap<String, DownloadListener> listeners = new ConcurrentHashMap<String, DownloadListener>(5);

	/** 模式 单例 */
	private static DownloadManager instance;

	private DownloadManager() {
		org.a.a_2.a_3 duc = new org.a.a_2.a_3();
		duc.a("download.db");
		duc.a(1);
		downloader = org.a.c_2.a(duc);
	}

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
			if (downCallback == null) {
				downCallback = new DownloadListener(task, uiCallback);
				listeners.put(task.getFileName(), downCallback);
			}

			// 启动下载任务
			f_2 request = new f_2(task.getDownloadUrl());
			request.a(task.isAutoResume());
			request.b(task.isAutoRename());
			request.b(task.getFileSavePath());
			request.a(executor);
			request.c(true);
			
			downCallback.setRequest(org.a.c_2.d().a(request, downCallback));
			
			if (isinsert) {
				downloader.a(task);
			} else {
				downloader.b(task);
			}
		} catch (Exception ex) {
			e.b(ex.getMessage(), ex);
		}
	}

	public void saveTask(DownloadInfo task) throws org.a.e.b_2 {
		downloader.a(task, new String[0]);
	}

	/**
	 * 开始下载
	 */
	public final void prepareDownload(DownloadInfo task,
			UiEventListener uiCallback) {
		try {
			boolean isinsert = true;

			DownloadInfo info = null;
			if (task.getType() == 2) {
				// 根据课程id和音频id判断是否已添加过下载任务
				info = getInstance()
						.getDownloader()
						.c(DownloadInfo.class)
						.a("courseId", "in", new long[] { task.getCourseId() })
						.b("audioId", "in", new long[] { task.getAudioId() }).f();
			} else if (task.getType() == 3) {
				// 根据考点id和音频id判断是否已添加过下载任务
				info = getInstance()
						.getDownloader()
						.c(DownloadInfo.class)
						.a("knowledgeId", "in",
								new long[] { task.getKnowledgeId() })
						.b("audioId", "in", new long[] { task.getAudioId() }).f();
			}
			if (info == null) {
				// 根据文件名判断是否以添加过下载任务
				info = getInstance().getDownloader().c(DownloadInfo.class)
						.a("fileName", "in", new String[] { task.getFileName() })
						.f();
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
					if (isinsert) {
						task.setStudentIds(studentId);
					} else if (!studentIds.contains(studentId)) {
						// 追加当前学生id
						StringBuffer stuinfo = new StringBuffer(studentIds);
						stuinfo.append(",").append(studentId);
						task.setStudentIds(stuinfo.toString());
					}
				}

				// 判断文件是否已下载
				File pathFile = new File(task.getFileSavePath());
				if (!pathFile.exists()) {// 未开始下载

					// 添加下载任务
					if (!isinsert)
						task.setRecordId(info.getRecordId());
					startDownload(task, uiCallback, isinsert);

				} else {// 已下载完成
					task.setState(2);
					task.setProgress(100);
					task.setFileLength(pathFile.length());
					// 存入数据库
					if (isinsert) {
						downloader.a(task);
					} else {
						task.setRecordId(info.getRecordId());
						downloader.b(task);
					}

					if (uiCallback != null)
						uiCallback.onEvent((short) 9);
				}

			} else {// 未开始下载

				// 下载过程的监听
				DownloadListener downCallback = new DownloadListener(task,
						uiCallback);
				// 启动下载任务
				f_2 request = new f_2(task.getDownloadUrl());
				// 设置断点续传
				request.a(task.isAutoResume());
				request.b(task.isAutoRename());
				request.b(task.getFileSavePath());
				// 设置下载线程
				request.a(executor);
				request.c(true);
				// 设置请求
				downCallback.setRequest(org.a.c_2.d().a(request, downCallback));
				// 设置监听
				listeners.put(task.getFileName(), downCallback);
				// 设置学生id
				task.setStudentIds(studentId);

				// 存入数据库
				downloader.a(task);
			}

		} catch (Exception ex) {
			e.b(ex.getMessage(), ex);
		}
	}

	/**
	 * 判断音频是否已下载
	 */
	public boolean isDownloaded(KnowledgeAudio audio) {
		try {
			if (UserInfo.getInstance().isLoggedIn()) {
				String fileName;

				if (audio.isDone() && !audio.isFree()) {
					fileName = AudioUtil.getAudioFileName(
							audio.getAudioUrl(),
							3);
				} else {
					fileName = AudioUtil.getAudioFileName(
							audio.getFreeUrl(),
							3);
				}

				DownloadInfo info = getInstance().getDownloader()
						.c(DownloadInfo.class)
						.a("fileName", "in", new String[] { fileName }).f();
				if (info != null) {
					String studentIds = info.getStudentIds();
					if (!StringUtil.isEmpty(studentIds)
							&& studentIds.contains(""
									+ UserInfo.getInstance().getStudentId())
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
		return false;
	}

	public org.a.a_2 getDownloader() {
		if (downloader == null) {
			org.a.a_2.a_3 duc = new org.a.a_2.a_3();
			duc.a("download.db");
			duc.a(1);
			downloader = org.a.c_2.a(duc);
		}
		return downloader;
	}

	/**
	 * 删除下载任务
	 */
	public void deleteTask(DownloadInfo info) throws org.a.e.b_2 {
		downloader.d(info);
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
			if (downCallback == null) {
				// 下载过程的监听
				downCallback = new DownloadListener(task, uiCallback);
				// 加入到下载任务列表
				listeners.put(task.getFileName(), downCallback);
			}

			// 启动下载任务
			f_2 request = new f_2(task.getDownloadUrl());
			request.a(task.isAutoResume());
			request.b(task.isAutoRename());
			request.b(task.getFileSavePath());
			request.a(executor);
			request.c(true);
			downCallback.setRequest(org.a.c_2.d().a(request, downCallback));

			downloader.b(task);
		} catch (Exception ex) {
			e.b(ex.getMessage(), ex);
		}
	}

	/**
	 * 暂停任务
	 */
	public void pauseTask(DownloadInfo info) {
		if (info == null)
			return;
		DownloadListener call = listeners.get(info.getFileName());
		if (call == null)
			return;
		org.a.b.a_2.b_2 request = call.getRequest();
		if (request == null)
			return;
		request.e();
	}

	/**
	 * 查找任务
	 */
	public final DownloadInfo findTask(DownloadInfo task) {
		if (task == null)
			return null;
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
			if(listeners.containsKey(fileName))
				listeners.remove(fileName);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	
}
