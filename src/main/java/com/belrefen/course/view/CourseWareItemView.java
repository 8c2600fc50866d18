/*
 * Renders one course section row and drives its handout and audio downloads. onBind resets the row
 * from a CoursePart: type 1 shows the live-class time, teacher and status, and type 2 shows audio
 * controls. For type 2 it derives the download button from the saved download record and attaches
 * the shared audio player controller if it already holds this audio. A PdfDownloader is rebuilt on
 * each bind and reports back through the DownloadCallback methods, which swap the document label
 * and the progress bar. Clicks become numbered events for the owning UiEventListener, and
 * onUiEvent and onRequestDone feed results back into the button.
 */
package com.belrefen.course.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belrefen.account.UserInfo;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.DateUtil;
import com.belrefen.common.util.StringUtil;
import com.belrefen.common.util.ToastUtil;
import com.belrefen.course.model.CoursePart;
import com.belrefen.course.model.LiveInfo;
import com.belrefen.course.model.Teacher;
import com.belrefen.course.download.DownloadCallback;
import com.belrefen.course.download.PdfDownloader;
import com.belrefen.download.DownloadManager;
import com.belrefen.download.model.DownloadInfo;
import com.belrefen.home.main.AudioPlayerController;
import com.belrefen.knowledge.list.DownloadTaskCreator;
import com.belrefen.knowledge.model.KnowledgeAudio;
import com.belrefen.knowledge.request.KivRequest;
import com.belrefen.media.pdf.PDFReaderActivity;
import com.belrefen.util.http.ResponseCallback;
import com.belrefen.util.ui.listener.UiEventListener;
import com.belrefen.util.ui.view.BaseItemView;
import com.belrefen.util.ui.view.RoundImageView;
import com.sylera.snail.cpa.R;

import java.io.File;
import java.util.List;

/**
 * 课件 item view
 */
public class CourseWareItemView extends BaseItemView implements
		View.OnClickListener, DownloadCallback, ResponseCallback,
		UiEventListener {

	public CourseWareItemView(Context context) {
		super(context);
	}

	public CourseWareItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private TextView courseName;
	private TextView courseTime; // 课程时间
	private RoundImageView teacherPhoto; // 教师图片
	private TextView teacherName; // 教师名
	private TextView statusView; // 课程状态
	private TextView documentView; // 文档View
	// 音频all view全家福
	private TextView typeView; // 课程类型
	private ImageView playButton; // 播放
	private TextView audioUpdateTime; // 音频更新时间
	private ProgressBar downloadProgress; // 下载进度
	private View downloadLayout; // 下载界面
	private TextView downloadButton; // 下载按钮

	/**
	 * Bound section. It stays null until onBind receives a CoursePart, and startDownload returns
	 * early while it is null.
	 */
	private CoursePart item;
	private PdfDownloader pdfDownloader;
	private View controllerBottom; // all view 播放控制器
	// 音频下载
	private KivRequest kivRequest;
	/**
	 * onRequestDone only proceeds when this task, kivRequest and downloader are all non-null.
	 */
	private DownloadInfo downloadTask;
	private DownloadManager downloader;

	public void setPresenter(PdfDownloader presenter) {
	}

	@Override
	protected void onInitViews() {
		courseName = (TextView) findViewById(R.id.course_tv_name);
		courseTime = (TextView) findViewById(R.id.course_tv_time);
		teacherPhoto = (RoundImageView) findViewById(R.id.course_teacher_photo);
		teacherName = (TextView) findViewById(R.id.course_teacher_name);
		statusView = (TextView) findViewById(R.id.course_tv_status);
		documentView = (TextView) findViewById(R.id.course_tv_document);
		documentView.setOnClickListener(this);
		playButton = (ImageView) findViewById(R.id.media_iv_play);
		audioUpdateTime = (TextView) findViewById(R.id.audio_update_time); // 音频更新时间
		controllerBottom = findViewById(R.id.video_controller_bottom);
		typeView = (TextView) findViewById(R.id.course_tv_type);
		downloadProgress = (ProgressBar) findViewById(R.id.course_download_progress);
		downloadLayout = findViewById(R.id.course_ll_download);
		downloadButton = (TextView) findViewById(R.id.course_tv_download);
		downloadButton.setOnClickListener(this);
	}

	@Override
	protected void onBind(Object obj) {
		if (obj == null || !(obj instanceof CoursePart))
			return;
		// Fetched on each bind so onRequestDone has a manager to hand the prepared task to.
		downloader = DownloadManager.getInstance();
		item = (CoursePart) obj;
		courseName.setText(item.getName());
		// Reset first because a list row is reused for other items. The type 2 branch below
		// overrides it.
		downloadButton.setText(R.string.gen_download);
		// Only types 1 and 2 are handled. Any other type keeps the visibilities left by the
		// previous bind.
		switch (item.getType()) {
		case 1: // 视频
			refreshCourseInfo();
			// 课程类型 视频文字提示
			typeView.setText(R.string.know_txt_video);
			this.controllerBottom.setVisibility(View.GONE);
			courseTime.setVisibility(View.VISIBLE);
			statusView.setVisibility(View.VISIBLE);
			downloadLayout.setVisibility(View.GONE);
			break;
		case 2:
			downloadLayout.setVisibility(View.VISIBLE);
			typeView.setText(R.string.know_txt_audio); // 音频
			courseTime.setVisibility(View.GONE);
			this.controllerBottom.setVisibility(View.VISIBLE);
			statusView.setVisibility(View.GONE);

			KnowledgeAudio audio = item.getAudio();
			if (audio != null) {
				// 参考更新时间
				String dateTime = DateUtil.formatDate(audio.getModifyDate(),
						"yyyy.M.d");
				audioUpdateTime.setText(String.format(getResources().getString(
						R.string.audio_update_time), dateTime));

				String mediaUrl = audio.getAudioUrl();
				// Download and play state are only set for an owned section with an audio URL.
				// Otherwise the button keeps the plain download label, and the play button gets no
				// listener from this bind.
				if (!StringUtil.isEmpty(mediaUrl) && item.isFinished()) {

					StringBuffer sb = new StringBuffer();
					DownloadInfo savedTask = null;
					// The saved record is looked up by a file name built from the URL's last path
					// segment. For example, a URL ending in /a/c.mp3 gives audio_c.mp3. A database
					// error is printed and treated as no record.
					sb.append("audio_").append(
							mediaUrl.substring(mediaUrl.lastIndexOf("/") + 1));
					try {
						savedTask = DownloadManager.getInstance().getDb()
								.selector(DownloadInfo.class)
								.where("fileName", "in", new String[] { sb.toString() })
								.findFirst();
					} catch (org.xutils.ex.DbException e) {
						e.printStackTrace();
					}
					if (savedTask == null) {
						downloadButton
								.setText(R.string.gen_download);
						downloadButton.setEnabled(true);
					} else {
						String studentIds = savedTask.getStudentIds();
						if (StringUtil.isEmpty(studentIds)
								|| !("," + studentIds + ",").contains("," + UserInfo.getInstance().getStudentId() + ",")) {
							downloadButton
									.setText(R.string.gen_download);
							downloadButton.setEnabled(true);
						} else {
							// 已下载完成
							if (savedTask.getState() == 2) {
								File f = new File(savedTask.getFileSavePath());
								if (f.exists() && f.length() > 0) {
									downloadButton
											.setText(R.string.gen_yet_download);
									downloadButton.setEnabled(false);
								}
							} else {
								// A record in any other state that belongs to this student shows
								// as downloading and stays clickable.
								downloadButton
										.setText(R.string.gen_down_loading);
								downloadButton.setEnabled(true);
							}
						}
					}
					// Chapter id 0 matches the value onClick stores before asking to play. So a
					// row bound while its own audio is in the controller gets the shared
					// controller view and event 4084 instead of a fresh play button.
					if (AudioPlayerController.getInstance().isSameMedia(item.getCourseId(), 0L,
							audio.getPartId(), audio.getAudioId())) {
						AudioPlayerController.getInstance().bindItemView(
								controllerBottom, false);
						if(uiEventListener!=null){
							uiEventListener.onUiEvent((short) 4084, this);
						}
					} else {
						playButton.setOnClickListener(this);
						playButton.setImageResource(R.drawable.audio_iv_play);
					}
				}
			}
			break;
		}

		// A new downloader is built on every bind and told to report to this view, with the
		// current item and its handout URL.
		pdfDownloader = new PdfDownloader(getContext());
		pdfDownloader.setListener(this);
		pdfDownloader.setCourse(item);
		pdfDownloader.setUrl(item.getHandoutPdf());
		// An unowned section always offers download, even if the file is already on disk. Opening
		// needs ownership and a downloaded file, the same test onClick uses.
		if (item.isFinished()) {
			if (pdfDownloader.isDownloaded()) {
				documentView.setText(R.string.course_look_doucment);
			} else {
				documentView.setText(R.string.course_down_doucment);
			}
		} else {
			documentView.setText(R.string.course_down_doucment);
		}
	}

	/**
	 * Fills the live-class time, the first teacher in the list (later ones are ignored) and a
	 * status badge. With no LiveInfo, the previous values stay.
	 */
	private void refreshCourseInfo() {
		LiveInfo liveInfo = item.getLiveInfo();
		if (liveInfo == null) {
			return;
		}

		courseTime.setText(String.format(getResources().getString(
				R.string.course_curricula_time), liveInfo.getTimeText()));

		List<Teacher> teachers = liveInfo.getTeachers();
		if (teachers != null && !teachers.isEmpty()) {
			Teacher teacher = teachers.get(0);
			if (teacher != null) {
				Glide.with(courseName.getContext())
						.load(teacher.getHeadUrl())
						.placeholder(R.drawable.ac_default_avatar).into(teacherPhoto);
				teacherName.setText(teacher.getName());
			}
		}

		// Statuses 1 and 3 share the red live badge, and 4 and 5 the grey badge. Any other value
		// blanks the text and clears the background but keeps the last text colour.
		switch (liveInfo.getNowStatus()) {
		case 1:
		case 3:
			statusView.setText(R.string.live_doing);
			statusView.setTextColor(getResources().getColor(
					R.color.gen_txt_red));
			statusView.setBackgroundResource(R.drawable.border_shallow_btn_bg);
			break;
		case 4:
			statusView.setText(R.string.live_play_back);
			statusView.setTextColor(getResources().getColor(
					R.color.gen_txt_title));
			statusView.setBackgroundResource(R.drawable.gray_shallow_btn_bg);
			break;
		case 5:
			statusView.setText(R.string.live_not_have_play_back);
			statusView.setTextColor(getResources().getColor(
					R.color.gen_txt_title));
			statusView.setBackgroundResource(R.drawable.gray_shallow_btn_bg);
			break;
		default:
			statusView.setText("");
			statusView.setBackgroundResource(R.color.transparent);
			break;
		}
	}

	@Override
	protected void onRelease() {
	}

	/**
	 * onStart and onComplete swap the document label with the progress bar. onComplete also
	 * relabels it, so the next tap opens the file.
	 */
	@Override
	public void onComplete() {
		documentView.setVisibility(View.VISIBLE);
		documentView.setText(R.string.course_look_doucment);
		downloadProgress.setVisibility(View.GONE);
	}

	@Override
	public void onReady() {
		new ToastUtil(getContext()).showToast(R.string.course_no_have_doucment);
	}

	@Override
	public void onFailed() {
		new ToastUtil(getContext()).showToast(R.string.course_down_fail);
	}

	@Override
	public void onLocked() {
		new ToastUtil(getContext()).showToast(R.string.course_hint_buy);
	}

	@Override
	public void onStart() {
		documentView.setVisibility(View.GONE);
		downloadProgress.setVisibility(View.VISIBLE);
	}

	@Override
	public void onProgress(int rate) {
		downloadProgress.setProgress(rate);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.course_tv_document: // 文档
			// With no handout URL the tap does nothing. getContext() is cast to Activity, so this
			// view must be created with an Activity context.
			if (item.getHandoutPdf() != null) {
				if (pdfDownloader.isDownloaded() && item.isFinished()) {
					PDFReaderActivity.open((Activity) getContext(),
							pdfDownloader.getFilePath(), item.getName());
				} else {
					pdfDownloader.startDownload();
				}
			}
			break;
		case R.id.course_tv_download:
			if (item != null) {
				// A logged-out user only triggers event 704. An unowned section gets a toast. An
				// owned one emits 4083 with this row, and this method does not start the download
				// itself.
				if (!UserInfo.getInstance().isLoggedIn()) { // 未登录
					if(uiEventListener!=null){
						uiEventListener.onUiEvent((short) 704);
					}
					return;
				}
				// 未拥有
				if (!item.isFinished()) {
					new ToastUtil(getContext())
							.showToast(R.string.know_hint_audio_not_free);
				} else {// 下载
					if(uiEventListener!=null){
						uiEventListener.onUiEvent((short) 4083, this);
					}
				}
			}
			break;
		case R.id.media_iv_play:
			if(uiEventListener!=null){
				// Course and chapter are set to the same values onBind passes to isSameMedia
				// before event 703 is sent. Without a listener, nothing happens.
				AudioPlayerController.getInstance().courseId = item.getCourseId();
				AudioPlayerController.getInstance().chapterId = 0L;
				uiEventListener.onUiEvent((short) 703, item,
						controllerBottom, this);
			}
			break;
		}
	}

	@Override
	public void onUiEvent(short cmdId, Object... args) {
		// Event 9 marks the audio as downloaded. Other ids are ignored.
		switch (cmdId) {
		case 9:
			if (downloadButton != null) {
				downloadButton.setText(R.string.gen_yet_download);
				downloadButton.setEnabled(false);
			}
			break;
		}
	}

	/**
	 * 开始下载
	 */
	public void startDownload() {
		// The button shows downloading even when the section has no audio and no task is started.
		if (item == null) {
			return;
		}
		downloadButton.setText(R.string.gen_down_loading);
		KnowledgeAudio audio = item.getAudio();
		if (audio != null) {
			int subjectId = item.getSubjectId();
			String subjectName = item.getSubjectName();

			DownloadTaskCreator taskCreator = new DownloadTaskCreator(this,
					subjectId, subjectName);
			taskCreator.setTaskId(item.getCourseId());
			taskCreator.setPdfUrl(item.getHandoutPdf());

			// Writes the section name into the item's audio object as its note before the task
			// starts.
			audio.setNote(item.getName());
			taskCreator.startTask(audio, null);
		}
	}

	/**
	 * Restores the idle play icon and this view as the play button's click listener.
	 */
	public void resetPlayButton() {
		if (playButton != null) {
			playButton.setOnClickListener(this);
			playButton.setImageResource(R.drawable.audio_iv_play);
		}
	}

	public void showDownloading() {
		if (downloadButton != null) {
			downloadButton.setText(R.string.gen_down_loading);
			downloadButton.setEnabled(true);
		}
	}

	public CoursePart getItem() {
		return item;
	}

	@Override
	public void onRequestDone(short requestCode) {
		// The request code packs a request id and an error type, which JsonApiRequest splits
		// apart. Only id 1137 with error type 0 is acted on.
		short reqCode = JsonApiRequest.getCode(requestCode);
		short errorCode = JsonApiRequest.getErrorType(requestCode);
		switch (reqCode) {
		case 1137:
			if (kivRequest == null || downloadTask == null
					|| downloader == null) {
				return;
			}
			switch (errorCode) {
			case 0:
				try {
					// The audio key is copied onto the task before it is prepared. Any exception
					// from either call is swallowed, leaving the task unprepared without notice.
					downloadTask.setKeyIv(item.getAudio().getKeyIv());
					downloader.prepareDownload(downloadTask, this);
				} catch (Exception e) {
					// 忽略异常
				}
				break;
			}
			break;
		}
	}
}
