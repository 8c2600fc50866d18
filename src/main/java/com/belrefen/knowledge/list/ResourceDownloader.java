/*
 * Gets one knowledge audio ready to play, downloading it into the cache folder when needed.
 * download uses the trial URL, with a key taken from its file name, for free audio or users who
 * are not logged in; otherwise it requests a key. onRequestDone then uses the full URL, or falls
 * back to the trial URL on failure. resolveDownload looks for a playable copy and sends event 133,
 * resumes tasks in state 3 or 4, or starts a GET request. onSuccess saves the path and key to
 * AudioDownInfo and sends event 131. The fields resource and downloadRecord carry state between
 * these callbacks, and failures are reported as event 132.
 */
package com.belrefen.knowledge.list;

import android.content.Context;

import com.belrefen.account.UserInfo;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.AudioUtil;
import com.belrefen.common.util.FileUtil;
import com.belrefen.common.util.Logger;
import com.belrefen.common.util.StringUtil;
import com.belrefen.common.util.ToastUtil;
import com.belrefen.download.DownloadManager;
import com.belrefen.download.model.AudioDownInfo;
import com.belrefen.download.model.DownloadInfo;
import com.belrefen.home.main.AudioPlayerController;
import com.belrefen.knowledge.model.KnowledgeAudio;
import com.belrefen.knowledge.request.KivRequest;
import com.belrefen.util.http.ResponseCallback;
import com.belrefen.util.ui.listener.UiEventListener;
import com.sylera.snail.cpa.CpaApplication;
import com.sylera.snail.cpa.R;

import java.io.File;
import java.util.concurrent.Executor;

import org.xutils.http.RequestParams;

/**
 * 下载音频资源处理类
 */
public class ResourceDownloader implements
		ResponseCallback, UiEventListener, org.xutils.common.Callback.CommonCallback<File> {

	private KnowledgeAudio resource;

	/**
	 * Holds only the latest key request; download cancels the previous one, and onRequestDone
	 * ignores replies while this is null.
	 */
	private KivRequest checkThread;

	private UiEventListener listener;

	private org.xutils.common.Callback.Cancelable task;

	private DownloadInfo downloadRecord;
	private Context context;
	/**
	 * 单线程下载：只有等前一个下载完成了才能下载下一个
	 */
	private final Executor executor = new org.xutils.common.task.PriorityExecutor(1, true);

	public ResourceDownloader(UiEventListener listener) {
		this.listener = listener;
		context = CpaApplication.getInstance().getApplicationContext();
	}

	/**
	 * 已下载则开始播放，正在下载则提示，处于可继续状态则继续下载，否则开始下载
	 */
	private void resolveDownload(KnowledgeAudio audio, String fileName,
			String url) {
		try {
			org.xutils.DbManager db = DownloadManager.getInstance().getDb();
			AudioDownInfo audioRecord = db.findById(AudioDownInfo.class,
					audio.getAudioId());
			/* 如果是通过 小节列表下载,则需要判断任务列表里面是否存在这条数据 */
			downloadRecord = db.selector(DownloadInfo.class)
					.where("fileName", "in", new String[] { fileName }).findFirst();
			// With no AudioDownInfo and no DownloadInfo for this audio, a fresh download starts.
			if (audioRecord == null && downloadRecord == null) {
				/** 开始下载 */
				startDownload(fileName, url);
			}
			/**
			 * 存在下载任务
			 */
			else if (downloadRecord != null) {
				/* 下载完成 */
				if (downloadRecord.getState() == 2) {
					/* 有密钥时才使用已下载的文件 */
					if (!StringUtil.isEmpty(downloadRecord.getKeyIv())) {
						String filePath = downloadRecord.getFileSavePath();
						File file = new File(filePath);
						if (file.exists() && file.length() > 0) {
							if (listener != null) {
								AudioPlayerController.getInstance().sectionId =audio.getPartId();
								AudioPlayerController.getInstance().lessonId =audio.getAudioId();
								listener.onUiEvent(
										(short) 133,
										filePath, audio.getKeyIv(),
										downloadRecord.getPartName());
							}
						} else {
							File tempFile = new File(FileUtil.getDiskCacheDir(
									context, "download"),
									fileName);
							if (tempFile.exists() && tempFile.length() > 0) {
								if (listener != null) {
									AudioPlayerController.getInstance().sectionId =audio.getPartId();
									AudioPlayerController.getInstance().lessonId =audio.getAudioId();
									listener.onUiEvent(
											(short) 133,
											tempFile.getAbsolutePath(),
											audio.getKeyIv(),
											audio.getTitle());
								}
							} else {
								startDownload(fileName, url);
							}
						}
					}
				} else {
					/* 状态为 3 或 4 时继续该下载任务，否则提示正在下载 */
					if (downloadRecord.getState() == 3
							|| downloadRecord.getState() == 4) {
						DownloadManager.getInstance().resumeTask(
								downloadRecord, this);
					} else {
						new ToastUtil(context).showToast(R.string.down_hint_down_loading);
					}
				}
			} else {
				// With only an AudioDownInfo row, the cache copy is played when it is non-empty;
				// otherwise the audio is downloaded.
				File file = new File(FileUtil.getDiskCacheDir(context,
						"download"), fileName);
				if (file.exists() && file.length() > 0) {
					if (listener != null) {
						AudioPlayerController.getInstance().sectionId = audio.getPartId();
						AudioPlayerController.getInstance().lessonId = audio.getAudioId();
						listener.onUiEvent(
								(short) 133,
								file.getAbsolutePath(), audio.getKeyIv(),
								audio.getTitle());
					}
				} else {
					startDownload(fileName, url);
				}
			}
		} catch (Exception e) {
			// Any exception is reported to the listener as event 132.
			if (listener != null) {
				listener.onUiEvent((short) 132);
			}
		}
	}

	/**
	 * 开启异步下载 使用 executor 执行，规定同一时间只能由一条数据执行下载
	 * 
	 * @param fileName
	 * @param url
	 */
	private void startDownload(String fileName, String url) {
		// An empty file name or URL starts nothing and sends no event.
		if (!StringUtil.isEmpty(fileName) && !StringUtil.isEmpty(url)) {
			if (listener != null) {
				listener.onUiEvent((short) 135);
			}
			File saveFile = new File(FileUtil.getDiskCacheDir(context,
					"download"), fileName);
			RequestParams req = new RequestParams(url);
			// Auto resume lets a partly written cache file continue instead of starting over.
			req.setAutoResume(true);
			req.setAutoRename(true);
			req.setSaveFilePath(saveFile.getAbsolutePath());
			req.setExecutor(executor);
			req.setCancelFast(true);
			task = org.xutils.x.http().get(req, this);
		}
	}

	/**
	 * 开始下载
	 * 
	 * @param audio
	 */
	public void download(KnowledgeAudio audio) {
		if (audio != null) {
			try {
				this.resource = audio;
				// Free audio, or a user who is not logged in, gets the trial audio, which needs no
				// key request.
				if (audio.isFree()
						|| !UserInfo.getInstance().isLoggedIn()) {
					/**
					 * 当资源免费或未登录时，直接下载试听音频
					 */
					String fileName = AudioUtil.getAudioFileName(
							audio.getFreeUrl(),
							3);
					String url = audio.getFreeUrl();
					if (StringUtil.isEmpty(audio.getFreeUrl()) || StringUtil.isEmpty(fileName)) {
						if (context == null) {
							context = CpaApplication.getInstance().getApplicationContext();
						}
						new ToastUtil(context)
								.showToast(R.string.down_hint_res_is_err);
					} else {
						if (!StringUtil.isEmpty(fileName) && fileName.contains("_")
								&& fileName.contains(".")) {
							// The key is the text between the first "_" and the last "."; for
							// example, "x_ab12.mp3" gives "ab12".
							String secretKey = fileName.substring(
									fileName.indexOf("_") + 1,
									fileName.lastIndexOf("."));
							this.resource.setKeyIv(secretKey);
							resolveDownload(audio, fileName, url);
						} else {
							new ToastUtil(context)
									.showToast(R.string.down_hint_res_is_err);
						}
					}
				} else {
					/**
					 * 付费, 需要联网获取下载秘钥
					 */
					if (checkThread != null) {
						checkThread.cancel();
					}
					// Request code 1137 routes the reply to onRequestDone.
					checkThread = new KivRequest(this,
							(short) 1137,
							this.resource);
					checkThread.start();
				}
			} catch (Exception e) {
				if (listener != null) {
					listener.onUiEvent((short) 132);
				}
			}
		}
	}

	/* 下载回调 */

	@Override
	public void onCancelled(org.xutils.common.Callback.CancelledException result) {
	}

	/**
	 * 下载完毕
	 */
	@Override
	public void onSuccess(File filePath) {
		if (listener == null || resource == null) {
			return;
		}
		// Locking on the class puts the database writes of all instances in turn.
		synchronized (ResourceDownloader.class) {
			try {
				org.xutils.DbManager db = DownloadManager.getInstance().getDb();
				AudioDownInfo audioRecord = db.findById(AudioDownInfo.class, resource.getAudioId());
				// A missing row is created first, with the audio id as its record id, and then
				// filled in below.
				if (audioRecord == null) {
					audioRecord = new AudioDownInfo();
					audioRecord.setRecordId(resource.getAudioId());
					db.saveBindingId(audioRecord);
				}
				String keyIv = resource.getKeyIv();
				if (StringUtil.isEmpty(keyIv)) {
					// Without a key, the download is started again so that download can derive or
					// request one.
					download(resource);
				} else {
					audioRecord.setKeyIv(keyIv);
					audioRecord.setFilePath(filePath.getAbsolutePath());
					audioRecord.setAudioName(resource.getTitle());
					db.saveOrUpdate(audioRecord);
					if (listener != null) {
						AudioPlayerController.getInstance().sectionId =resource.getPartId();
						AudioPlayerController.getInstance().lessonId =resource.getAudioId();
						listener.onUiEvent((short) 131,audioRecord);
					}
				}
			} catch (Exception e) {
				Logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * 下载失败
	 */
	@Override
	public void onError(Throwable throwable, boolean isOnCallback) {
		if (listener != null) {
			listener.onUiEvent((short) 132);
		}
	}

	@Override
	public void onFinished() {
	}

	/* 网络请求返回 */

	@Override
	public void onRequestDone(short reqId) {
		short id = JsonApiRequest.getCode(reqId);
		short code = JsonApiRequest.getErrorType(reqId);
		switch (id) {
		case 1137:
			if (checkThread == null || resource == null) {
				return;
			}
			switch (code) {
			case 0:
				String keyIv = resource.getKeyIv();
				// Continues only when the audio holds a 32-character key; otherwise nothing
				// happens.
				if (keyIv != null && keyIv.length() == 32) {
					String url = resource.getAudioUrl();
					String fileName = AudioUtil.getAudioFileName(url, 3);
					resolveDownload(resource, fileName, url);
				}
				break;
			default:
				/* 请求失败时使用试听地址生成密钥 */
				String url = resource.getFreeUrl();
				String fileName = AudioUtil.getAudioFileName(url, 3);
				// A failed request falls back to the trial URL; a file name lacking "_" or "."
				// ends here without any event.
				if (StringUtil.isEmpty(fileName)
						|| !fileName.contains("_")
						|| !fileName.contains(".")) {
					return;
				}
				String secretKey = fileName.substring(
						fileName.indexOf("_") + 1,
						fileName.lastIndexOf("."));
				resource.setKeyIv(secretKey);
				resolveDownload(resource, fileName, url);
				break;
			}
			break;
		default:
			break;
		}

	}

	/**
	 * 命令监听接口处理事件
	 */
	@Override
	public void onUiEvent(short evttype, Object... uiDatas) {
		// Event 9 plays the saved file and then clears downloadRecord and resource, so a repeated
		// event 9 does nothing; every other event is passed on as 132.
		switch (evttype) {
		case 9:
			if (downloadRecord != null && resource != null) {
				String filePath = downloadRecord.getFileSavePath();
				File file = new File(filePath);
				if (file.exists() && file.length() > 0) {
					if (listener != null) {
						AudioPlayerController.getInstance().sectionId = resource.getPartId();
						AudioPlayerController.getInstance().lessonId =resource.getAudioId();
						listener.onUiEvent((short) 133,filePath, resource.getKeyIv(),downloadRecord.getPartName());
					}
				}
				downloadRecord = null;
				resource = null;
			}
			break;
		default:
			if (listener != null) {
				listener.onUiEvent((short) 132);
			}
			break;
		}
	}
}
