/*
 * Shows a course's courseware list and plays the audio of its items. A CoursePresenter is attached
 * through setListener, which registers this fragment as its view. Course data then arrives through
 * showCourses and fills the adapter, and list taps go back to the presenter. Item views raise
 * short-coded UI events into onUiEvent. A tap on a courseware audio stores the tapped view and
 * item, checks access and network, then downloads the audio; the download events show a loading
 * dialog, report a failure or start playback. Playback goes through the shared
 * AudioPlayerController singleton: the item that was playing has its button reset, and the pending
 * item becomes the playing one.
 */
package com.belrefen.course.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrefen.common.adapter.ViewListAdapter;
import com.belrefen.common.base.BaseFragment;
import com.belrefen.common.base.ConfirmDialogFragment;
import com.belrefen.common.util.StringUtil;
import com.belrefen.course.model.CoursePart;
import com.belrefen.course.view.CourseWareItemView;
import com.belrefen.course.presenter.CoursePageView;
import com.belrefen.course.presenter.CoursePresenter;
import com.belrefen.download.model.AudioDownInfo;
import com.belrefen.home.main.AudioPlayerController;
import com.belrefen.knowledge.list.ResourceDownloader;
import com.belrefen.knowledge.model.KnowledgeAudio;
import com.belrefen.util.ui.listener.UiEventListener;
import com.sylera.snail.cpa.AccountActivity;
import com.sylera.snail.cpa.R;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Description：课件列表
 */
public class CourseWareListFragment extends BaseFragment implements AdapterView.OnItemClickListener, CoursePageView, UiEventListener {
	private CoursePresenter presenter;
	private ResourceDownloader downloader;
	/**
	 * Item whose play button is currently active; its button is reset when another item starts
	 * playing.
	 */
	private CourseWareItemView playingItem;
	/**
	 * Item tapped for playback but not yet playing; it is promoted to playingItem once its audio
	 * starts, then cleared.
	 */
	private CourseWareItemView pendingItem;
	private ViewListAdapter adapter;
	/**
	 * Row view from the last audio tap, bound to the player when playback starts; playback events
	 * are ignored while it is null, and release clears it.
	 */
	private View playingView;

	@Override
	protected int getLayoutId() {
		return R.layout.course_fm_live;
	}

	@Override
	public void initViews() {
		super.initViews();
		ListView listView = (ListView) rootView
				.findViewById(R.id.gen_empty_data_container);
		listView.setDivider(null);
		listView.setSelector(R.color.transparent);
		listView.setOnItemClickListener(this);

		// Starts with no items, since data arrives later through showCoursewares; the adapter
		// forwards its item views' UI events to onUiEvent.
		adapter = new ViewListAdapter<CoursePart>(
				null, R.layout.course_item_courseware);
		adapter.setUiEventListener(this);
		listView.setAdapter(adapter);
	}

	@Override
	public void showProgress() {
	}

	@Override
	public void showEmpty() {
	}

	@Override
	public void showError() {
	}

	@Override
	public void showMessage(String msg) {
		showToast(msg);
	}

	@Override
	public void showCourses(List<CoursePart> data) {
		showCoursewares(data);
	}

	@Override
	public void showDates(Map<String, String> dates) {

	}

	/**
	 * Must be called before any list tap or release, since both use presenter without a null
	 * check.
	 */
	public void setListener (CoursePresenter listener){
		presenter = listener;
		presenter.setView(this);
	}

	public void showCoursewares(List<CoursePart> data) {
		// Null data, or data that arrives before initViews has built the adapter, is dropped
		// rather than clearing the list.
		if (data != null && adapter != null) {
			adapter.setItems(data);
		}
	}

	@Override
	public void onUiEvent(short eventCode, Object... params) {
		switch (eventCode) {
			// 音频下载失败
			case 132:
				// Clears the course id that was set on the shared controller when the download
				// began.
				AudioPlayerController.getInstance().courseId = 0;
				this.showToast(R.string.down_hint_net_err);
				this.hideLoadingDialog();
				if (this.playingItem != null) {
					this.playingItem.showDownloading();
				}
				break;
			// 音频下载完成，开始播放
			case 131:
				this.hideLoadingDialog();
				// Needs the download info as the first parameter and a stored row view; after
				// release playingView is null, so a late completion plays nothing.
				if (params.length > 0 && this.playingView != null) {
					AudioDownInfo ai = (AudioDownInfo) params[0];
					if (null != ai
							&& !StringUtil.isEmpty(ai.getFilePath())) {
						AudioPlayerController.getInstance().playMedia(ai.getFilePath(),
								ai.getKeyIv(), ai.getAudioName());
						// Resets the shared controller's chapterId and playOnLoad after starting
						// playback, as the local-file case also does.
						AudioPlayerController.getInstance().chapterId = 0;
						AudioPlayerController.getInstance().playOnLoad = false;
						AudioPlayerController.getInstance().bindItemView(playingView,
								true);
						// Hand-off order: the previous item's button is reset first, then the
						// pending item becomes the playing one.
						if (playingItem != null) {
							playingItem.resetPlayButton();
						}
						playingItem = pendingItem;
						pendingItem = null;
					}
				}
				break;
			// 开始下载
			case 135:
				this.showLoadingDialog();
				break;
			// 播放本地音频
			case 133:
				// Expects path, key and name as the first three parameters; an empty path or key,
				// a missing file or a zero-length file leaves playback and both item fields
				// unchanged.
				if (params.length > 2 && this.playingView != null) {
					String path = (String) params[0];
					String keyIv = (String) params[1];
					String name = (String) params[2];
					if (StringUtil.isEmpty(path) || StringUtil.isEmpty(keyIv)) {
						break;
					}
					File file = new File(path);
					if (file.exists()) {
						if (file.length() > 0) {
							AudioPlayerController.getInstance().playMedia(path, keyIv, name);
							AudioPlayerController.getInstance().chapterId = 0;
							AudioPlayerController.getInstance().playOnLoad = false;
							AudioPlayerController.getInstance().bindItemView(playingView, true);
							if (playingItem != null) {
								playingItem.resetPlayButton();
							}
							playingItem = pendingItem;
							pendingItem = null;
						}
					}
				}
				break;
			// 点击课件音频
			case 703:
				// Parameters are the CoursePart, the row view and its item view; a null row view
				// ends handling before any item is recorded.
				if (params.length > 2 && params[0] instanceof CoursePart) {
					final CoursePart coursePart = (CoursePart) params[0];
					playingView = (View) params[1];
					if (null == playingView) {
						return;
					}
					pendingItem = (CourseWareItemView) params[2];
					// An unfinished part only shows a permission hint, and no download starts.
					if (!coursePart.isFinished()) {
						showToast(R.string.audio_hint_listen_audio_have_permission);
					} else {
						final KnowledgeAudio audio = coursePart
								.getAudio();
						if (audio != null) {
							// Offline gives a toast and no download. On Wi-Fi the download starts
							// at once; on other networks it starts only after the user confirms,
							// and cancelling leaves pendingItem set with nothing downloading.
							if (!StringUtil.isNetworkAvailable(activity)) {
								showToast(R.string.gen_network_error);
								return;
							}
							if (StringUtil.isWifi(activity)) {
								// The downloader is created once, with this fragment as its
								// argument, and reused for later taps.
								if (downloader == null) {
									downloader = new ResourceDownloader(this);
								}
								AudioPlayerController.getInstance().courseId = coursePart.getCourseId();
								downloader.download(audio);
							} else {
								ConfirmDialogFragment df = new ConfirmDialogFragment();
								df.setMessage(getString(R.string.down_hint_not_wifi)).setListener(new ConfirmDialogFragment.ConfirmListener() {
									@Override
									public void onConfirm() {
										if (downloader == null) {
											downloader = new ResourceDownloader(CourseWareListFragment.this);
										}
										AudioPlayerController.getInstance().courseId = coursePart.getCourseId();
										downloader.download(audio);
									}

									@Override
									public void onCancel() {

									}
								}).show(getFragmentManager());
							}
						}
					}
				}
				break;
			// 跳转登录
			case 704:
				AccountActivity.launch(activity, (short) 1);
				break;
			// 记录当前播放项
			case 4084: {
				if (params.length >= 1) {
					Object obj = params[0];
					// Parameters that are not item views are ignored, so the previous playing item
					// is kept.
					if (obj != null && obj instanceof CourseWareItemView){
						playingItem = (CourseWareItemView) obj;
					}
				}
				break;
			}
			// 下载课件
			case 4083: {
				if (params.length >= 1) {
					// The network check runs before the item parameter is read, so an offline tap
					// never starts a download.
					if (!StringUtil.isNetworkAvailable(getContext())) {
						showToast(R.string.gen_network_error);
						return;
					}
					final CourseWareItemView item = (CourseWareItemView) params[0];
					if (StringUtil.isWifi(activity)) {
						item.startDownload();
					} else {
						ConfirmDialogFragment df = new ConfirmDialogFragment();
						df.setMessage(getString(R.string.down_hint_not_wifi)).setListener(new ConfirmDialogFragment.ConfirmListener() {
							@Override
							public void onConfirm() {
								item.startDownload();
							}
							@Override
							public void onCancel() {

							}
						}).show(this.getFragmentManager());
					}
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public void release() {
		super.release();
		playingView = null;
		// presenter must already have been set through setListener.
		presenter.release();
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
							final int position, final long id) {
		// Passes the tapped row's data item, not its position, to the presenter.
		this.presenter.onItemClick(parent.getItemAtPosition(position), this.activity, this.getFragmentManager());
	}
}
