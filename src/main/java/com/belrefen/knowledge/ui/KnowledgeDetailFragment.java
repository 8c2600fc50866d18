/*
 * Shows one knowledge point's details for the KnowledgeItem stored in the application's global map
 * under "knowledge_details". After initViews binds the views, onResume requests the details (code
 * 1127) when throttle slot 8 is due. onRequestDone then fills the screen through showDetails and
 * either lists courses from the detail result or asks for recommended courses (code 1136). Clicks
 * toggle the favourite state optimistically, queue the audio for download, share, or fetch the
 * audio for playback, with non-Wi-Fi paths behind a confirmation dialog. Results from downloaders
 * and the adapter arrive in onUiEvent, which drives the shared AudioPlayerController and the
 * download button.
 */
package com.belrefen.knowledge.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrefen.account.UserInfo;
import com.belrefen.common.base.ConfirmDialogFragment;
import com.belrefen.common.base.ConfirmDialogFragment.ConfirmListener;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.base.TitleBarFragment;
import com.belrefen.common.model.StringHolder;
import com.belrefen.common.util.AppInfo;
import com.belrefen.common.util.StringUtil;
import com.belrefen.common.ui.OpenImageWebView;
import com.belrefen.common.ui.OpenImageWebView.WebClickListener;
import com.belrefen.course.manager.CourseItemAdapter;
import com.belrefen.course.manager.CourseSelector;
import com.belrefen.course.manager.ShareHelper;
import com.belrefen.knowledge.list.DownloadTaskCreator;
import com.belrefen.knowledge.list.ResourceDownloader;
import com.belrefen.knowledge.model.KnowledgeAudio;
import com.belrefen.knowledge.model.KnowledgeItem;
import com.belrefen.knowledge.request.CategoryInfoRequest;
import com.belrefen.knowledge.request.CategoryRequest;
import com.belrefen.knowledge.request.KivRequest;
import com.belrefen.knowledge.request.LinkCourseRequest;
import com.belrefen.download.DownloadManager;
import com.belrefen.download.model.AudioDownInfo;
import com.belrefen.download.model.DownloadInfo;
import com.belrefen.home.main.AudioPlayerController;
import com.belrefen.home.main.FloatPlayerWindow;
import com.belrefen.home.entity.CourseInfo;
import com.belrefen.util.CheckThrottle;
import com.belrefen.util.http.ResponseCallback;
import com.belrefen.util.ui.listener.UiEventListener;
import com.sylera.snail.cpa.AccountActivity;
import com.sylera.snail.cpa.CourseActivity;
import com.sylera.snail.cpa.CpaApplication;
import com.sylera.snail.cpa.CustomDialogActivity;
import com.sylera.snail.cpa.R;
import com.sylera.snail.cpa.ZoomImageActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Receives image taps from the web view, request completions in onRequestDone and numbered UI
 * events in onUiEvent.
 */
public class KnowledgeDetailFragment extends TitleBarFragment implements
		WebClickListener, ResponseCallback, UiEventListener {

	private TextView pointNameView;
	private TextView subjectView;
	private View bottomGroup;
	private ImageView playButton;
	private TextView collectView;
	private TextView downloadView;
	private TextView shareView;
	private OpenImageWebView webView;

	// 课程推荐
	private RecyclerView recommendList;
	private TextView recommendTitleView;
	private TextView recommendDescView;
	private CourseItemAdapter recommendAdapter;

	private RelativeLayout playLayout;
	private TextView audioNameView;
	private KnowledgeItem knowledgeDetail;
	private KnowledgeAudio audioInfo;
	/**
	 * Set true when play is tapped so repeat taps only show a toast; it is cleared by a cancelled
	 * dialog, by UI event 132, or when the current media is not this audio.
	 */
	private boolean playPending = false;

	/**
	 * Request fields are kept so onRequestDone can read their results; a null field makes the
	 * matching branch there do nothing.
	 */
	private CategoryInfoRequest detailTask;
	private LinkCourseRequest recommendTask;
	private CategoryRequest likeTask;
	private KivRequest audioTask;

	private DownloadInfo downloadTask;
	private DownloadManager downloadManager;
	/**
	 * Taken from the "knowledge_from" intent extra and passed unchanged to the detail request.
	 */
	private String sourceFrom;

	@Override
	public void initViews() {
		super.initViews();
		Intent intent = getActivity().getIntent();
		Map<String, Object> map = CpaApplication.getInstance().getGlobalMap();
		// The item is read from the app-wide global map rather than from the intent, and it is not
		// removed here.
		if (map.containsKey("knowledge_details")) {
			knowledgeDetail = (KnowledgeItem) map.get("knowledge_details");
		}
		// Without an item nothing is bound, and every view field stays null.
		if (knowledgeDetail != null) {
			createBackButton();
			createRightText(getString(R.string.look_all)).setOnClickListener(this);
			pointNameView = (TextView) contentView.findViewById(R.id.know_tv_point_name);
			subjectView = (TextView) contentView.findViewById(R.id.know_tv_subject);
			audioNameView = (TextView) contentView.findViewById(R.id.know_tv_audio_name);
			playLayout = (RelativeLayout) contentView.findViewById(R.id.media_rl_play);
			webView = (OpenImageWebView) contentView.findViewById(R.id.knowledge_webview);
			webView.setOnWebClickListener(this);
			recommendTitleView = (TextView) contentView.findViewById(R.id.know_tv_recommend_course);
			recommendDescView = (TextView) contentView.findViewById(R.id.know_tv_recommend_description);
			recommendList = (RecyclerView) contentView.findViewById(R.id.know_rv_recommend_course);
			recommendList.setLayoutManager(new LinearLayoutManager(activity));
			// The adapter starts empty and is filled by setItems in onRequestDone; its listener is
			// this fragment, so its events land in onUiEvent.
			recommendAdapter = new CourseItemAdapter(null);
			recommendAdapter.setListener(this);
			recommendList.setAdapter(recommendAdapter);

			bottomGroup = contentView.findViewById(R.id.know_details_bottom_group);
			playButton = (ImageView) contentView.findViewById(R.id.media_iv_play);
			playButton.setOnClickListener(this);
			collectView = (TextView) contentView.findViewById(R.id.know_tv_sign);
			collectView.setOnClickListener(this);
			downloadView = (TextView) contentView.findViewById(R.id.know_tv_download);
			downloadView.setOnClickListener(this);
			shareView = (TextView) contentView.findViewById(R.id.know_tv_share);
			shareView.setOnClickListener(this);
			sourceFrom = intent.getStringExtra("knowledge_from");
			downloadManager = DownloadManager.getInstance();
			// Uses the same throttle slot 8 that onResume checks before calling requestDetails.
			CheckThrottle.getInstance().setLastCheckTime(8, false);
		} 
	}

	@Override
	protected int getLayoutId() {
		return R.layout.know_fm_knowledge_details;
	}
	
	@Override
	public void release() {
		super.release();
		StringUtil.cancelTasks(detailTask, likeTask, recommendTask);
	}

	/**
	 * 加载详情
	 */
	private void requestDetails() {
		// The loading dialog shown here is hidden in the 1127 branch of onRequestDone for every
		// error type.
		showLoadingDialog();
		// Code 1127 is decoded back out of the cmdId in onRequestDone; the request receives the
		// item itself, and showDetails reads the item's fields after success.
		detailTask = new CategoryInfoRequest(this, (short) 1127,
				knowledgeDetail,sourceFrom);
		detailTask.start();
	}

	/**
	 * 更新详情界面
	 */
	private void showDetails() {
		if (knowledgeDetail != null) {
			String subjectName = knowledgeDetail.getSubjectName();
			if (subjectName != null && subjectName.length() > 0) {
				// Only the first character of the subject name is shown, e.g. "Tax" gives "T"; a
				// null or empty name leaves the old text.
				subjectView.setText(subjectName.substring(0, 1));
			}
			pointNameView.setText(knowledgeDetail.getTitle());
			bottomGroup.setVisibility(View.VISIBLE);
			String contentUrl = knowledgeDetail.getContentUrl();
			if (!StringUtil.isEmpty(contentUrl)) {
				webView.loadUrl(contentUrl);
			}

			// 根据是否收藏，更新收藏按钮
			if (knowledgeDetail.isNotLiked()) {
				collectView.setText(R.string.know_not_collect);
				setIconDrawable(collectView, R.drawable.know_ic_not_collect);
			} else {
				collectView.setText(R.string.know_yet_collect);
				setIconDrawable(collectView, R.drawable.know_ic_yet_collect);
			}

			// 如果有音频则更新音频播放信息
			audioInfo = knowledgeDetail.getAudio();
			if (audioInfo != null) {
				audioNameView.setText(audioInfo.getTitle());
				// Copies the item's buy state onto the audio object before that object is passed
				// to the play and download paths.
				audioInfo.setStatus(knowledgeDetail.getBuyState());
				// 如果已下载，不可再下载
				if (DownloadManager.getInstance().isDownloaded(audioInfo)) {
					downloadView.setText(R.string.gen_yet_download);
					downloadView.setEnabled(false);
				} else {
					downloadView.setText(R.string.gen_download);
				}
				// 正在播放同一音频时重新绑定播放按钮
				if (AudioPlayerController.getInstance().isSameMedia(0L,
						knowledgeDetail.getCategoryId(), audioInfo.getPartId(), audioInfo.getAudioId())) {
					AudioPlayerController.getInstance().bindItemView(contentView,
							false);
				} else {
					if (playButton != null) {
						playButton.setOnClickListener(this);
						playButton.setImageResource(R.drawable.audio_iv_play);
					}
					playPending = false;
				}
				playLayout.setVisibility(View.VISIBLE);
				downloadView.setVisibility(View.VISIBLE);
				// The VIP badge is shown for non-free audio and is not hidden again here.
				if (!audioInfo.isFree()) {
					contentView.findViewById(R.id.audio_tv_vip).setVisibility(
							View.VISIBLE);
				}
			} else {
				playLayout.setVisibility(View.GONE);
				downloadView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.media_iv_play:
			// A tap while a fetch is pending only shows a toast.
			if (playPending) {
				showToast(R.string.media_hint_res_preparing);
				break;
			}
			playPending = true;
			// On Wi-Fi the audio is fetched at once; otherwise a dialog asks first, and cancelling
			// clears playPending so play can be tapped again. The downloader is created on first
			// use and reused.
			if (StringUtil.isWifi(activity)) {
				if (resourceDownloader == null) {
					resourceDownloader = new ResourceDownloader(this);
				}
				resourceDownloader.download(audioInfo);
				break;
			}
			new ConfirmDialogFragment().setMessage(getString(R.string.down_hint_not_wifi))
					.setListener(new ConfirmListener() {
						@Override
						public void onConfirm() {
							if (resourceDownloader == null) {
								resourceDownloader = new ResourceDownloader(
										KnowledgeDetailFragment.this);
							}
							resourceDownloader.download(audioInfo);
						}

						@Override
						public void onCancel() {
							playPending = false;
						}
					}).show(getFragmentManager());
			break;
		case R.id.know_tv_sign:
			// A user who is not logged in is sent to the account screen instead.
			if (!UserInfo.getInstance().isLoggedIn()) {
				AccountActivity.launch(activity, (short) 1);
				break;
			}
			if (knowledgeDetail != null) {
				// The button is disabled and any earlier like request is cancelled. The label and
				// the like flag are flipped before the server answers. For example, when
				// isNotLiked is true the label becomes the collected one, the like value becomes 1
				// and the action stays "like". updateCollectState re-enables the button and
				// reverts the flip on error.
				collectView.setEnabled(false);
				if (likeTask != null) {
					likeTask.cancel();
				}
				String action = "like";
				collectView.setText(R.string.know_yet_collect);
				setIconDrawable(collectView, R.drawable.know_ic_yet_collect);
				if (!knowledgeDetail.isNotLiked()) {
					action = "cancelLike";
					collectView.setText(R.string.know_not_collect);
					setIconDrawable(collectView, R.drawable.know_ic_not_collect);
					knowledgeDetail.setLike(0);
				} else {
					knowledgeDetail.setLike(1);
				}
				likeTask = new CategoryRequest(this, (short) 1128,
						knowledgeDetail, action);
				likeTask.start();
			}
			break;
		case R.id.know_tv_download:
			if (!UserInfo.getInstance().isLoggedIn()) {
				AccountActivity.launch(activity, (short) 1);
				break;
			}
			// With no item loaded, a download tap closes the activity.
			if (knowledgeDetail == null) {
				finishActivity();
				break;
			}
			audioInfo = knowledgeDetail.getAudio();
			if (audioInfo != null) {
				// Paid audio needs a purchase, and any download needs a network. On Wi-Fi the
				// audio is queued at once; otherwise it is queued only after confirmation. The
				// button stays disabled until UI event 16 or 17 re-enables it.
				if (!audioInfo.isFree() && !knowledgeDetail.isBought()) {
					showToast(R.string.know_hint_audio_not_free);
					break;
				} else if (!StringUtil.isNetworkAvailable(activity)) {
					showToast(R.string.gen_network_error);
					break;
				}
				if (StringUtil.isWifi(activity)) {
					showToast(R.string.down_hint_yet_join_queue);
					downloadView.setEnabled(false);
					startAudioDownload();
					break;
				}
				new ConfirmDialogFragment().setMessage(getString(R.string.down_hint_not_wifi))
						.setListener(new ConfirmListener() {
							@Override
							public void onConfirm() {
								showToast(R.string.down_hint_yet_join_queue);
								downloadView.setEnabled(false);
								startAudioDownload();
							}

							@Override
							public void onCancel() {
							}
						}).show(getFragmentManager());
			}
			break;
		case R.id.know_tv_share:
			if (knowledgeDetail != null) {
				// The share holder's slots map as first to URL, second to image URL, third to
				// title and fourth to text. They are stored on the ShareHelper singleton before
				// the dialog activity opens with code 20.
				StringHolder share = knowledgeDetail.getShareInfo();
				if (share != null) {
					ShareHelper.getInstance().shareUrl = share.getFirst();
					ShareHelper.getInstance().shareTitle = share.getThird();
					ShareHelper.getInstance().shareText = share.getFourth();
					ShareHelper.getInstance().imageUrl = share.getSecond();
					CustomDialogActivity.launch(activity,
							(short) 20);
				}
			}
			break;

		case R.id.gen_btn_topright:
			CourseActivity.launch(activity, (short) 606);
			break;
		case R.id.gen_btn_topleft:
			finishActivity();
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Details are fetched only when throttle slot 8 is due, so the first load depends on the
		// setLastCheckTime call in initViews.
		if (CheckThrottle.getInstance().isCheckDue(8)) {
			requestDetails();
		}
		// Rebinds on each resume because the player may have switched media while this screen was
		// hidden.
		if (knowledgeDetail != null && audioInfo != null) {
			if (AudioPlayerController.getInstance().isSameMedia(0L,
					knowledgeDetail.getCategoryId(), audioInfo.getPartId(), audioInfo.getAudioId())) {
				AudioPlayerController.getInstance()
						.bindItemView(contentView, false);
			} else {
				if (playButton != null) {
					playButton.setOnClickListener(this);
					playButton.setImageResource(R.drawable.audio_iv_play);
				}
				playPending = false;
			}
		}
		FloatPlayerWindow.getInstance().updateWindowPosition(false);
	}

	/**
	 * 设置收藏按钮图片
	 * 
	 * @param tv
	 * @param resId
	 */
	private void setIconDrawable(TextView tv, int resId) {
		// setCompoundDrawables draws nothing unless the bounds are set, so they are set to the
		// drawable's minimum size. The padding is 5dp, e.g. 10px at density 2.0.
		Drawable collectDrawable= ContextCompat.getDrawable(activity, resId);
		collectDrawable.setBounds(0, 0, collectDrawable.getMinimumWidth(),
				collectDrawable.getMinimumHeight());
		tv.setCompoundDrawablePadding((int) (AppInfo.density * 5));
		tv.setCompoundDrawables(collectDrawable, null, null, null);
	}

	/**
	 * Created lazily on the first play request and reused after that.
	 */
	private ResourceDownloader resourceDownloader;

	@Override
	public void onRequestDone(short cmdId) {
		// cmdId packs both the request code and the error type; JsonApiRequest separates them.
		short requestCode = JsonApiRequest.getCode(cmdId);
		short error = JsonApiRequest.getErrorType(cmdId);
		switch (requestCode) {
		case 1127:
			hideLoadingDialog();
			if (detailTask == null) {
				break;
			}
			switch (error) {
			case 0:
				showDetails();
				// A non-null course list in the detail result is shown with the description and
				// the alternate title. A null list switches to the recommendation title and starts
				// request 1136 with the category id.
				List<CourseInfo> list = detailTask.getResult();
				if (list != null) {
					recommendAdapter.setItems(list);
					recommendDescView.setVisibility(View.VISIBLE);
					recommendTitleView.setText(R.string.know_txt_premissions_open);
				} else {
					//  显示推荐课程
					recommendTitleView
							.setText(R.string.know_txt_recommend_course);
					recommendDescView.setVisibility(View.GONE);
					recommendTask = new LinkCourseRequest(this,
							(short) 1136,
							knowledgeDetail.getCategoryId());
					recommendTask.start();
				}
				break;
			}
			break;
		case 1128:
			updateCollectState(error);
			break;
		// On success the audio's key is attached to the pending download task, which is handed to
		// the download manager; any error shows the request's message.
		case 1137:
			if (audioTask == null) {
				break;
			}
			switch (error) {
			case 0:
				if (downloadTask != null && audioInfo != null) {
					downloadTask.setKeyIv(audioInfo.getKeyIv());
					downloadManager.prepareDownload(downloadTask, this);
				}
				break;
			default:
				showToast(audioTask.message);
				break;
			}
			break;
		// On failure the adapter is left unchanged.
		case 1136:
			if (recommendTask == null) {
				break;
			}
			switch (error) {
			case 0:
				List<CourseInfo> list = recommendTask.getResult();
				if (list != null) {
					recommendAdapter.setItems(list);
				}
				break;
			}
			break;
		}
	}

	@Override
	public void onUiEvent(short uiType, Object... params) {
		// Each event carries its data in params by position, so each branch checks the length
		// before casting.
		switch (uiType) {
		case 702:
			if (params.length > 0) {
				CourseInfo course=(CourseInfo) params[0];
				CourseSelector.getInstance().openCourse(course,activity);
			}
			break;

		// Event 9 marks the audio as downloaded, while events 16 and 17 only re-enable the button.
		case 9:
			if (downloadView != null) {
				downloadView.setText(R.string.gen_yet_download);
				downloadView.setEnabled(false);
			}
			break;
		case 16:
			if (downloadView != null) {
				downloadView.setEnabled(true);
			}
			break;
		case 17:
			if (downloadView != null) {
				downloadView.setEnabled(true);
			}
			break;
		// Plays the file of the AudioDownInfo in params[0]. The player is then tagged with course
		// id 0 and this category id, which are the keys isSameMedia checks in showDetails and
		// onResume.
		case 131:
			hideLoadingDialog();
			if (params.length > 0 && audioInfo != null && knowledgeDetail != null) {
				AudioDownInfo track = (AudioDownInfo) params[0];
				if (track != null && !StringUtil.isEmpty(track.getFilePath())) {
					AudioPlayerController.getInstance().playMedia(track.getFilePath(),
							track.getKeyIv(), track.getAudioName());
					AudioPlayerController.getInstance().courseId = 0L;
					AudioPlayerController.getInstance().chapterId = knowledgeDetail.getCategoryId();
					AudioPlayerController.getInstance().playOnLoad = false;
					AudioPlayerController.getInstance().bindItemView(contentView, true);
				}
			}
			break;
		case 132:
			playPending = false;
			showToast(R.string.down_hint_net_err);
			hideLoadingDialog();
			break;
		// Expects path, key and name as strings in params 0 to 2, and plays when either the path
		// or the key is non-empty.
		case 133:
			// 播放新的音频
			if (params.length > 2 && knowledgeDetail != null) {
				String filePath = (String) params[0];
				String keyIv = (String) params[1];
				String audioName = (String) params[2];
				if (!StringUtil.isEmpty(filePath) || !StringUtil.isEmpty(keyIv)) {
					AudioPlayerController.getInstance().playMedia(filePath,
							keyIv, audioName);
					AudioPlayerController.getInstance().courseId = 0L;
					AudioPlayerController.getInstance().chapterId = knowledgeDetail.getCategoryId();
					AudioPlayerController.getInstance().playOnLoad = false;
					AudioPlayerController.getInstance().bindItemView(contentView, true);
				}
			}
			break;
		case 144:
			showToast(R.string.down_hint_yet_join_queue);
			break;
		case 145:
			if (params.length >= 1) {
				showToast((String) params[0]);
			}
			break;
		case 135:
			showLoadingDialog();
			break;
		}
	}

	/**
	 * 收藏请求返回后恢复按钮可用，非成功时按当前状态刷新收藏按钮
	 * 
	 * @param error
	 *            请求返回码
	 */
	private void updateCollectState(short error) {
		// The button is re-enabled for every result. On error the like flag is flipped back: after
		// a failed "like", the like value is 1, so isNotLiked is false and the value is reset to 0
		// with the not-collected label.
		collectView.setEnabled(true);
		switch (error) {
		case 0:
			break;
		default:
			if (knowledgeDetail.isNotLiked()) {
				knowledgeDetail.setLike(1);
				collectView.setText(R.string.know_yet_collect);
				setIconDrawable(collectView, R.drawable.know_ic_yet_collect);
			} else {
				knowledgeDetail.setLike(0);
				collectView.setText(R.string.know_not_collect);
				setIconDrawable(collectView, R.drawable.know_ic_not_collect);
			}
			break;
		}
	}

	/**
	 * 加音频入下载队列
	 */
	private void startAudioDownload() {
		if (knowledgeDetail != null) {
			// The audio is read again from the item and queued with the subject id and name, the
			// category id as parent, and the item's tags.
			KnowledgeAudio audio = knowledgeDetail.getAudio();
			if (audio != null) {
				int subjectId = knowledgeDetail.getSubjectId();
				String subjectTitle = knowledgeDetail.getSubjectName();
				DownloadTaskCreator creator = new DownloadTaskCreator(this,
						subjectId, subjectTitle);
				creator.setParentId(knowledgeDetail.getCategoryId());
				creator.startTask(audio, knowledgeDetail.getTags());
			}
		}
	}

	@Override
	public void onImageClick(OpenImageWebView w, int pos,
			ArrayList<String> images) {
		// Opens the zoom viewer at the tapped image's position within the page's full image list.
		ZoomImageActivity.start(getActivity(), pos, images);
	}
}
