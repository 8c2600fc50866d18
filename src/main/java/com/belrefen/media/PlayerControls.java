/*
 * Drives the video player screen. It binds the title, time labels, cover, play overlay and screen
 * button, and reports clicks and control visibility to a ViewEventListener. getCurrentItem takes
 * the item from the PlaylistManager singleton and stores its address in currentUrl, which showItem
 * then uses. showItem hands a plain URL to the shared PlaySource, or splits key and IV from the
 * item, or fetches them with a key request that finishes in onRequestDone. The key routes start
 * through playUrl or playDirect and then scheduleInit. Base-class playback callbacks update the
 * times and loading label, and completion moves to the next playlist item.
 */
package com.belrefen.media;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.Logger;
import com.belrefen.media.ctrl.AbsVideoViewCtrl;
import com.belrefen.media.ctrl.VideoPlayManager;
import com.belrefen.media.key.SewiseKeyRequest;
import com.belrefen.media.player.PlayerEngine;
import com.belrefen.util.http.ResponseCallback;
import com.belrefen.util.ui.listener.ViewEventListener;
import com.belrefen.util.ui.listener.UiEventListener;
import com.sylera.snail.cpa.R;

import java.util.List;

public final class PlayerControls extends AbsVideoViewCtrl implements
		OnSystemUiVisibilityChangeListener, ResponseCallback, UiEventListener {

	/**
	 * Public; shown while a video loads or stalls, and hidden once playback starts or progress
	 * moves again.
	 */
	public TextView loadingText;
	private TextView nameText;
	private TextView contentText;
	private TextView totalTimeText;
	private TextView currTimeText;
	private ImageView screenButton;
	private ImageView bannerImage;
	/**
	 * Kept so onRequestDone can read key and videoUrl from the same request after it completes.
	 */
	private SewiseKeyRequest fetchTask;
	/**
	 * Set by getCurrentItem to the item's local path or remote URL; showItem and playUrl build
	 * addresses from it, so getCurrentItem must run first.
	 */
	private String currentUrl = "";
	private View maskView;
	private ViewEventListener listener;
	private View playView;
	private VideoItem currentItem;
	/**
	 * Set on completion when the next item is not cached; onPlaybackStopped consumes it to call
	 * scheduleInit instead of showing the cover.
	 */
	private boolean hasNextPending;
	/**
	 * Together with bufferWaitCount, used by onProgressUpdate to count ticks with no position
	 * change.
	 */
	private boolean waitingForBuffer;
	private int bufferWaitCount;
	private boolean compact;
	/**
	 * Public; set from system UI flags in onSystemUiVisibilityChange.
	 */
	public boolean fullScreen;

	/**
	 * Compact mode with autoPlay shows the loading label, hides the screen button and schedules a
	 * load. Compact mode without autoPlay hides the label. Otherwise the play overlay, banner and
	 * mask are wired, and the root is sized to 16:9.
	 */
	public PlayerControls(View root, boolean compactMode, boolean autoPlay) {
		compact = compactMode;
		initViews(root);
		screenButton = (ImageView) root.findViewById(R.id.btn_screen);
		screenButton.setOnClickListener(this);
		contentView.setOnSystemUiVisibilityChangeListener(this);
		contentText = (TextView) root.findViewById(R.id.gen_tv_video_content);
		nameText = (TextView) root.findViewById(R.id.tv_video_name);
		loadingText = (TextView) root.findViewById(R.id.tv_loading);
		loadingText.setOnClickListener(this);
		root.findViewById(R.id.img_title_back).setOnClickListener(this);
		if (compactMode) {
			if (autoPlay) {
				if (loadingText != null) {
					loadingText.setVisibility(View.VISIBLE);
				}
				// Loading starts 768 ms later from the root view's message queue, not inside the
				// constructor.
				scheduleAutoPlay(root);
				if (screenButton != null) {
					screenButton.setVisibility(View.INVISIBLE);
				}
			} else {
				if (loadingText != null) {
					loadingText.setVisibility(View.GONE);
				}
			}
		} else {
			playView = root.findViewById(R.id.iv_play);
			playView.setOnClickListener(this);
			bannerImage = (ImageView) root.findViewById(R.id.iv_banner);
			maskView = root.findViewById(R.id.gen_view_mask);
			maskView.setVisibility(View.GONE);
			LayoutParams lp = root.getLayoutParams();
			DisplayMetrics dm = root.getResources().getDisplayMetrics();
			// Height from screen width at 16:9; a 1080 px wide screen gives 1080 * 9 / 16 = 607
			// after integer division.
			lp.height = dm.widthPixels * 9 / 16;
			root.requestLayout();
		}
		currTimeText = (TextView) root.findViewById(R.id.tv_curr_time);
		totalTimeText = (TextView) root.findViewById(R.id.tv_total_time);
	}

	/**
	 * 显示视频
	 */
	private void showItem(VideoItem item, boolean ignoreCache, boolean doInit) {
		// doInit shows the loading label; ignoreCache decides whether the plain route starts at
		// once.
		if (loadingText != null && doInit) {
			loadingText.setVisibility(View.VISIBLE);
		}
		if (nameText != null) {
			nameText.setText(item.getTitle());
		}
		setCoverVisible(false);
		// Both labels restart from formatTime(0) until onProgressUpdate and onPlaybackStarted fill
		// them.
		String str = formatTime(0);
		currTimeText.setText(str);
		totalTimeText.setText(str);
		// encType above 0 needs a key: type 2 reads it from the item's key info, any other type
		// requests it over the network.
		if (item.getEncType() > 0) {
			if (item.getType() == 2) {
				String keyInfo = item.getKeyInfo();
				if (!TextUtils.isEmpty(keyInfo)) {
					// Text before the first "|" is the key and the next 32 characters are the IV;
					// "k1|" plus 32 characters gives key "k1" and an IV made of characters 3 to
					// 34.
					int index = keyInfo.indexOf("|");
					playUrl(currentUrl, keyInfo.substring(0, index),
							keyInfo.substring(index + 1, index + 1 + 32));
				}
			} else {
				// Code 4073 is the one onRequestDone matches to start playDirect.
				fetchTask = new SewiseKeyRequest(this, (short) 4073, item);
				fetchTask.start();
			}
		} else {
			// Plain route in mode 0: local items go through getVideoUrl, remote ones through
			// getBokeccVideoUrl.
			String url = item.isLocal() ? ApiUrls.getVideoUrl(currentUrl)
					: ApiUrls.getBokeccVideoUrl(currentUrl);
			getSharedSource().setSource(url, (byte) 0);
			getSharedSource().resumePosition = 1;
			// From onPlaybackComplete, ignoreCache is false, so the source is only set here.
			// onPlaybackStopped calls scheduleInit when hasNextPending is set.
			if (ignoreCache) {
				scheduleInit();
			}
		}
	}

	/**
	 * Builds the address from currentUrl with getVideoUrl, stores key and IV, and sets mode 1
	 * before init.
	 */
	private void playUrl(String videoId, String key, String iv) {
		String url = ApiUrls.getVideoUrl(videoId);
		getSharedSource().videoKey = key;
		getSharedSource().videoIv = iv;
		getSharedSource().setSource(url, (byte) 1);
		getSharedSource().resumePosition = 1;
		scheduleInit();
	}

	/**
	 * Like playUrl, but the URL already comes complete from the key request's result.
	 */
	private void playDirect(String url, String key, String iv) {
		getSharedSource().videoKey = key;
		getSharedSource().videoIv = iv;
		getSharedSource().setSource(url, (byte) 1);//mode:1
		getSharedSource().resumePosition = 1;
		scheduleInit();
	}

	private void scheduleAutoPlay(View view) {
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadCurrentVideo();
			}
		}, 768);
	}

	/**
	 * Does nothing in compact mode, because bannerImage is only assigned in the non-compact branch
	 * of the constructor.
	 */
	private final void setCoverVisible(boolean visible) {
		if (bannerImage != null) {
			if (visible) {
				bannerImage.setVisibility(View.VISIBLE);
				maskView.setVisibility(View.GONE);
				if (playView != null) {
					playView.setVisibility(View.VISIBLE);
				}
				if (loadingText != null) {
					loadingText.setVisibility(View.GONE);
				}
				if (contentText != null) {
					contentText.setVisibility(View.VISIBLE);
				}
				// The video surface is hidden behind the cover and shown again when the cover
				// goes.
				contentView.setVisibility(View.INVISIBLE);
			} else {
				bannerImage.setVisibility(View.GONE);
				maskView.setVisibility(View.GONE);
				if (playView != null) {
					playView.setVisibility(View.GONE);
				}
				if (contentText != null) {
					contentText.setVisibility(View.GONE);
				}
				contentView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected int getViewId(int i) {
		int id = 0;
		switch (i) {
		case 3:
			id = R.id.sv_video;
			break;
		case 4:
			id = R.id.btn_play;
			break;
		case 5:
			id = R.id.sbar_video;
			break;
		case 2:
			id = R.id.gp_ctrlbar;
			break;
		case 1:
			id = R.id.gp_playerctrl;
			break;
		case 6:
			id = R.id.gp_infobar;
			break;
		}
		return id;
	}

	/**
	 * Refreshes currentItem and shows it with doInit false, so the loading label is left as it is;
	 * does nothing when no playable item exists.
	 */
	public final void loadCurrentVideo() {
		currentItem = getCurrentItem();
		if (currentItem != null)
			showItem(currentItem, true, false);
	}

	@Override
	protected final void onOtherClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_screen) {
			if (listener != null) {
				listener.onViewEvent(v, 1);
			}
		} else if (id == R.id.img_title_back) {
			if (listener != null) {
				listener.onViewEvent(v, 13);
			}
		} else if (id == R.id.iv_play) {
			if (currentItem == null) {
				currentItem = getCurrentItem();
			}
			if (currentItem == null) {
				if (listener != null)
					listener.onViewEvent(v, 15);
			} else {
				// Active means pauseState 1 or 2, as set by setPauseState.
				if (getSharedSource().isActive()) {
					setCoverVisible(false);
					resumeMedia();
				} else {//重新加载视频了
					if (loadingText != null) {
						loadingText.setVisibility(View.VISIBLE);
					}
					loadCurrentVideo();
				}
			}
		}
	}

	public final void setControlListener(ViewEventListener l) {
		listener = l;
	}

	@Override
	public void onRequestDone(short what) {
		// what carries both the request code and the error type; only code 4073 with error type 0
		// is acted on.
		short code = JsonApiRequest.getErrorType(what);
		switch (JsonApiRequest.getCode(what)) {
		case 4073:
			if (code == 0//获取视频key与地址
					&& fetchTask != null) {
				String videoKey = fetchTask.key;
				// Both the key and the URL are required; the key is split the same way as in
				// showItem.
				if (videoKey != null
						&& !TextUtils.isEmpty(fetchTask.videoUrl)) {
					//开始播放
					int index = videoKey.indexOf("|");
					playDirect(fetchTask.videoUrl, videoKey.substring(0, index),
							videoKey.substring(index + 1, index + 1 + 32));
				}
			}
			break;
		}
	}

	@Override
	public void onUiEvent(short event, Object... msg) {
		switch (event) {
		case 899:
			loadCurrentVideo();
			break;
		case 900:
			scrubbing = true;
			break;
		}
	}

	@Override
	protected final void onControlsVisibilityChanged(boolean visible) {
		if (listener != null) {
			if (visible) {
				listener.onViewEvent(null, 11);
			} else {
				listener.onViewEvent(null, 12);
			}
		}
	}

	@Override
	protected final int getPlayIconRes(View v) {
		int res = 0;
		if (v.getId() == R.id.btn_play) {
			if (player.isPlaying()) {
				if (playView != null) {
					playView.setVisibility(View.GONE);
				}

				if (contentText != null) {
					contentText.setVisibility(View.GONE);
				}
				res = R.drawable.media_ic_stop;
			} else {
				if (playView != null) {
					playView.setVisibility(View.VISIBLE);
				}
				if (contentText != null) {
					contentText.setVisibility(View.VISIBLE);
				}
				res = R.drawable.media_ic_play;
			}
		}
		return res;
	}

	/**
	 * get current video item
	 */
	public VideoItem getCurrentItem() {
		// Returns null when the list is null, the index is past the end, the item is null, or its
		// address is null or blank; index 3 in a three-item list gives null.
		VideoItem target = null;
		PlaylistManager mgr = PlaylistManager.getInstance();
		List<VideoItem>	items = mgr.items;
		int currIdx = mgr.getIndex();
		if (items != null && items.size() > currIdx) {
			target = items.get(currIdx);
			if (target != null) {
				if (target.isLocal()) {
					currentUrl = target.getLocalPath();
				} else {
					currentUrl = target.getUrl();
				}
				if (null == currentUrl || currentUrl.trim().length() <= 0) {
					target = null;
				}
			}
		}
		return target;
	}

	/**
	 * The parameter shadows the fullScreen field, which stays unchanged. The bottom bar is enabled
	 * only in full screen.
	 */
	public void setFullScreenMode(boolean fullScreen) {
		int screenRes = R.drawable.media_ic_small_screen;
		bottomBarEnabled = false;
		if (fullScreen) {
			bottomBarEnabled = true;
			screenRes = R.drawable.media_ic_full_screen;
			if (contentText != null) {
				contentText.setVisibility(View.GONE);
			}
		} else {
			if (contentText != null) {
				contentText.setVisibility(View.VISIBLE);
			}
		}
		if (screenButton != null) {
			screenButton.setImageResource(screenRes);
		}
	}

	@Override
	protected void onPlaybackComplete() {
		currentItem = null;
		PlaylistManager mgr = PlaylistManager.getInstance();
		if(mgr.items == null || mgr.items.size() < 2)
			return;
		
		// The index is not wrapped, so moving past the last item makes getCurrentItem return null
		// and nothing more happens.
		mgr.setIndex(mgr.getIndex() + 1);
		currentItem = getCurrentItem();
		// A cached item leaves hasNextPending false and shows the overlay; an uncached one sets it
		// and hides the overlay.
		if (currentItem != null) {
			if (currentItem.isCached())
				hasNextPending = false;
			else {
				hasNextPending = true;
			}
			showItem(currentItem, false, true);
			if (hasNextPending) {
				if (playView != null) {
					playView.setVisibility(View.GONE);
				}
				if (contentText != null) {
					contentText.setVisibility(View.GONE);
				}
			} else {
				if (playView != null) {
					playView.setVisibility(View.VISIBLE);
				}
				if (contentText != null) {
					contentText.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	protected void onPlaybackStopped() {
		if (hasNextPending) {
			hasNextPending = false;
			scheduleInit();
		} else {
			setCoverVisible(true);
			listener.onViewEvent(maskView, 14);
		}
	}

	@Override
	protected void onProgressUpdate() {
		int current = player.getCurrentPosition();
		String str = formatTime(current);
		currTimeText.setText(str);
		Logger.info("onMediaPlay---->" + surfaceView.isShown());
		if (playView != null && playView.isShown()) {
			playView.setVisibility(View.GONE);
		}
		if (contentText != null && contentText.isShown()) {
			contentText.setVisibility(View.GONE);
		}
		// 如果超过三次都没有相应change event,则显示 loading
		current = player.getCurrentPosition();
		// A position different from the base class's playPosition ends the wait and hides loading.
		// Otherwise each tick counts up, and the fourth one shows loading, since 4 > 3.
		if (playPosition != current && waitingForBuffer) {
			waitingForBuffer = false;
			bufferWaitCount = 0;
			if (loadingText != null) {
				loadingText.setVisibility(View.GONE);
			}
		} else if (waitingForBuffer) {
			bufferWaitCount++;
			if (bufferWaitCount > 3) {
				if (loadingText != null) {
					loadingText.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	protected void onPlaybackStarted() {
		int total = player.getTotalTime();
		String str = formatTime(total);
		totalTimeText.setText(str);
		if (loadingText != null)
			loadingText.setVisibility(View.GONE);
		if (playView != null) {
			playView.setVisibility(View.GONE);
		}
	}

	@Override
	protected PlayerEngine createPlayer() {
		return VideoPlayManager.getInstance();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onSystemUiVisibilityChange(int visibility) {
		fullScreen = (visibility
				& (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN)) != 0;
		setControlsVisible(!fullScreen);
	}
}
