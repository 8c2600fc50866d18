/*
 * Drives the controls of a video screen on top of a PlayerEngine. initViews binds the layer views
 * by the ids a subclass supplies. scheduleInit then posts this object as a Runnable that prepares
 * the player, gives it the shared PlaySource and attaches the surface. The same run() re-posts
 * itself every 255 ms while playing, refreshing the seek bar, the buffering mark, the surface size
 * and the auto-hide timer for the bars. Touches, seek bar drags and play button clicks feed into
 * the player, and onPlayerMessage updates the icon, the screen-on flag and the resume position in
 * the shared source.
 */
package com.belrefen.media.ctrl;

import android.content.Context;
import android.graphics.Point;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.belrefen.media.player.PlayerEngine;
import com.belrefen.media.player.PlayerMessageListener;
import com.belrefen.media.player.PlaySource;
import com.belrefen.util.ui.listener.TouchGestureDetector;

/**
 * 播放器基控制类
 */
public abstract class AbsVideoViewCtrl implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, PlayerMessageListener, Runnable {

	// 播放控制
	protected PlayerEngine player;
	/**
	 * Set while a horizontal drag builds up seekOffset; run() then stops moving the seek bar, so
	 * the preview position from adjustSeek stays visible.
	 */
	protected boolean fastSeeking;
	private TouchGestureDetector gestureDetector;
	/**
	 * True between a first tap and the delayed run(); a second tap inside that 207 ms window
	 * toggles playback instead of the bars.
	 */
	private boolean tapPending;
	/**
	 * While true, run() resets the auto-hide countdown so the bars stay shown.
	 */
	protected boolean scrubbing;// 拖动
	/**
	 * Last buffered percent pushed to the seek bar, so setSecondaryProgress is called only when it
	 * changes.
	 */
	private int lastSecondaryProgress;

	// 状态
	protected boolean bottomBarEnabled;
	/**
	 * When true, releasing the seek bar or ending a drag gesture performs no seek.
	 */
	protected boolean locked;

	// UI
	protected ImageView playButton;
	protected SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	protected View topBar;
	protected View contentView;
	protected View bottomBar;
	private SeekBar seekBar;
	protected AudioManager audioManager;
	protected int maxVolume;
	/**
	 * Container size used by the last fixDisplaySize; an unchanged size skips the whole
	 * calculation.
	 */
	private int lastDisplayWidth, lastDisplayHeight;
	/**
	 * Slots 0 and 1 show and hide the top bar, slots 2 and 3 show and hide the bottom bar; each is
	 * built on first use and reused.
	 */
	private TranslateAnimation[] barAnimations;

	/**
	 * Static, so every controller reads and writes the same pause state and resumePosition.
	 */
	private static PlaySource sharedSource;

	/**
	 * Position in ms, refreshed by run(); it is copied into the shared source on pause, release
	 * and stop messages only when positive.
	 */
	protected int playPosition;

	/**
	 * visibleElapsed sums the ms the bars have been shown, measured from lastTickTime at each
	 * tick.
	 */
	private long lastTickTime, visibleElapsed;
	private final static int VISIBLE_DURATION = 3800;

	// 等待在run中初始化播放器
	private boolean initPending;
	/**
	 * Set when attachSurface fails; run() retries the attach on every tick and sizes the surface
	 * only after it succeeds.
	 */
	private boolean displaySwitchPending; // surface是否尚未绑定到播放器

	/**
	 * @return the id of the layer view
	 */
	protected abstract int getViewId(int id);

	/**
	 * called after the controls are shown or hidden
	 */
	protected void onControlsVisibilityChanged(boolean visible) {
	}

	/**
	 * Maps a seek bar value of 0..1000 to ms: 250 with a total of 120000 gives 30000. The long
	 * product keeps large totals from overflowing int, and a total of zero or less yields 0.
	 */
	protected final int permilleToMs(int permillage) {
		int total = player.getTotalTime();
		return total > 0 ? (int) (((long) total * permillage) / 1000L) : 0;
	}

	/**
	 * use UI res to decide which icon should be displayed when in playing and
	 * pause status
	 * 
	 * @param icon
	 * @return the image resource for the icon
	 */
	protected abstract int getPlayIconRes(View icon);

	// 以下UI相关
	/**
	 * initialize UI and player
	 */
	protected final void initViews(View rootView) {
		locked = false;
		tapPending = initPending = false;
		
		// Ids 1 to 6 are asked for in turn; 0 means the subclass has no such view, and the field
		// stays null.
		int subId = getViewId(3); // surface
		if (subId != 0) {
			surfaceView = (SurfaceView) rootView.findViewById(subId);
			surfaceHolder = surfaceView.getHolder();
		}

		subId = getViewId(1); // content
		if (subId != 0) {
			contentView = rootView.findViewById(subId);
			// The detector exists only with a content view; without it onTouch reports every event
			// as unhandled.
			gestureDetector = new TouchGestureDetector(contentView);
			contentView.setOnTouchListener(this);

			subId = getViewId(2); // top bar
			if (subId != 0) {
				topBar = contentView.findViewById(subId);
			}

			subId = getViewId(4); // play button
			if (subId != 0) {
				playButton = (ImageView) contentView.findViewById(subId);
				playButton.setOnClickListener(this);
			}

			subId = getViewId(5); // progress
			if (subId != 0) {
				seekBar = (SeekBar) contentView.findViewById(subId);
				// The bar works in per-mille, which permilleToMs and updateProgress convert to and
				// from ms.
				seekBar.setMax(1000);
				seekBar.setProgress(0);
				seekBar.setOnSeekBarChangeListener(this);
			}

			subId = getViewId(6); // bottom bar
			if (subId != 0) {
				bottomBar = contentView.findViewById(subId);
			}
		}
		
		// The audio manager is fetched only for a non-null player, and adjustVolume depends on it.
		player = createPlayer();

		if (null != player) {
			audioManager = (AudioManager) rootView.getContext().getSystemService(Context.AUDIO_SERVICE);
			maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}
		
		scrubbing = false;
		// Resetting the tick clock keeps time spent before init out of the first auto-hide count.
		lastTickTime = System.currentTimeMillis();
		visibleElapsed = 0;
		seekOffset = 0;
	}
	
	protected abstract PlayerEngine createPlayer();

	/**
	 * 显示和隐藏播放控制区域
	 * 
	 * @param flag
	 */
	public final void setControlsVisible(boolean flag) {
		// Each animation captures the bar height at its first use, so later height changes are not
		// picked up.
		if (null == barAnimations) {
			barAnimations = new TranslateAnimation[4];
		}
		// Showing or hiding the bars ends any scrubbing state.
		if (scrubbing)
			scrubbing = false;
		if (flag) {
			if (null != topBar && topBar.getVisibility() != View.VISIBLE) {
				if (null == barAnimations[0]) {
					// Starts offset by the bar's height and slides into place in 192 ms; the hide
					// animations take 384 ms.
					TranslateAnimation animation = new TranslateAnimation(0, 0, topBar.getHeight(), 0);
					animation.setDuration(192L);
					barAnimations[0] = animation;
				}
				topBar.startAnimation(barAnimations[0]);
				topBar.setVisibility(View.VISIBLE);
			}
			// The bottom bar is shown only when bottomBarEnabled, but the hide branch hides it
			// regardless.
			if (null != bottomBar && bottomBar.getVisibility() != View.VISIBLE && bottomBarEnabled) {
				if (null == barAnimations[2]) {
					TranslateAnimation animation = new TranslateAnimation(0, 0, -bottomBar.getHeight(), 0);
					animation.setDuration(192L);
					barAnimations[2] = animation;
				}
				bottomBar.startAnimation(barAnimations[2]);
				bottomBar.setVisibility(View.VISIBLE);
			}
			// Restarts the 3800 ms auto-hide countdown checked in run().
			visibleElapsed = 0;
		} else {
			if (null != topBar && topBar.getVisibility() == View.VISIBLE) {
				if (null == barAnimations[1]) {
					TranslateAnimation animation = new TranslateAnimation(0, 0, 0, topBar.getHeight());
					animation.setDuration(384L);
					barAnimations[1] = animation;
				}
				topBar.startAnimation(barAnimations[1]);
				topBar.setVisibility(View.GONE);
			}
			if (null != bottomBar && bottomBar.getVisibility() == View.VISIBLE) {
				if (null == barAnimations[3]) {
					TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -bottomBar.getHeight());
					animation.setDuration(384L);
					barAnimations[3] = animation;
				}
				bottomBar.startAnimation(barAnimations[3]);
				bottomBar.setVisibility(View.GONE);
			}
		}
		onControlsVisibilityChanged(flag);
	}

	/**
	 * convert a integer as "hh:mm:ss" format
	 * 
	 * @param milliseconds
	 */
	protected final String formatTime(int milliseconds) {
		// ms holds whole seconds: 3725000 gives 3725, so s=5, m=62, h=1, then m=2, printing
		// "01:02:05". Hours do not wrap, so 100 or more hours print three digits.
		int ms = milliseconds / 1000, s = ms % 60, m = ms / 60, h = m / 60;
		m = m % 60;
		StringBuilder sb = new StringBuilder();
		if (h < 10) {
			sb.append('0');
		}
		sb.append(h);
		sb.append(':');
		if (m < 10) {
			sb.append('0');
		}
		sb.append(m);
		sb.append(':');
		if (s < 10) {
			sb.append('0');
		}
		sb.append(s);
		return sb.toString();
	}

	/**
	 * 是否保持屏幕常亮
	 * 
	 * @param flag
	 */
	public final void setKeepScreen(boolean flag) {
		if (flag) {
			contentView.setKeepScreenOn(true);
		} else {
			contentView.setKeepScreenOn(false);
		}
	}

	/**
	 * Created and reset on the first call; later calls return the same instance to every
	 * controller.
	 */
	public static final PlaySource getSharedSource() {
		if (null == sharedSource) {
			sharedSource = new PlaySource();
			sharedSource.reset();
		}
		return sharedSource;
	}

	/**
	 * schedule player initialization
	 */
	protected final void scheduleInit() {
		initPending = true;
		// run() performs the init 63 ms later on the UI thread, after initPending is seen.
		contentView.postDelayed(this, 63L);
	}

	/**
	 * 停止播放 保存播放记录信息
	 */
	public final void savePositionAndRelease() {
		// Saved before release(true), which sends code 6 first, so onPlayerMessage can store this
		// position as the resume point.
		playPosition = player.getCurrentPosition();
		player.release(true);
	}

	/**
	 * 停止播放 清除播放记录信息
	 */
	public final void releasePlayer() {
		// Cleared before stop(), so its code 5 message writes no resume position.
		playPosition = 0;
		player.stop();
	}

	/**
	 * resume play progress
	 */
	public final void resumeMedia() {
		System.err.println("ctrl resumeMedia :: " + getSharedSource().pauseState);
		// A pauseState of 2 sets the player up again through scheduleInit; any other value toggles
		// playback. Either way the source is marked idle afterwards.
		if (getSharedSource().pauseState == 2) {
			scheduleInit();
		} else {
			togglePlayState();
		}
		getSharedSource().markIdle();
	}

	/**
	 * set play state to pause or playing
	 */
	public final void togglePlayState() {
		System.err.println("PlayerCtrl switchPlayState :: " + player.isPlaying());
		if (player.isPlaying()) {
			player.pause();
		} else {
			// Removes pending callbacks, then posts one at once, so the tick loop restarts without
			// a second chain queued.
			contentView.removeCallbacks(this);
			player.resume();
			contentView.post(this);
		}
		visibleElapsed = 0;
		// The subclass picks the icon after the state change; the code 4 sent by pause also
		// refreshes it.
		playButton.setImageResource(getPlayIconRes(playButton));
	}

	/**
	 * called when a view other than the play button is clicked
	 * 
	 * @param view
	 */
	protected void onOtherClick(View view) {
	}

	@Override
	public final void onClick(View view) {
		System.err.println("AbsVideoPlayerCtrl onClick :: " + view.getId());
		if (playButton == view) {
			togglePlayState();
		} else {
			onOtherClick(view);
		}
	}

	@Override
	public final void onPlayerMessage(short msg) {
		System.err.println("onPlayEvent :: " + msg);
		switch (msg) {
		// Code 4 comes from pause and code 6 from release(true); both store the pause state and
		// resume position, and 6 also reports playback stopped.
		case 4:
		case 6:
			setKeepScreen(false);
			getSharedSource().setPauseState(msg);
			if (playPosition > 0)
				getSharedSource().resumePosition = playPosition;
			System.err.println("pause event :: " + playPosition);
			if (playButton != null) {
				playButton.setImageResource(getPlayIconRes(playButton));
			}
			if (6 == msg) {
				onPlaybackStopped();
			}
			break;
		// Completion: clearing the position keeps the later stop from storing a resume point.
		case 2:
			playPosition = 0;
			onPlaybackComplete();
			break;
		// Sent from onPrepared after start; the first tick runs 383 ms later, and the earlier
		// removal keeps a single loop.
		case 1:
			updateProgress(player.getCurrentPosition());
			setKeepScreen(true);
			onPlaybackStarted();
			onProgressUpdate();
			if (null != playButton)
				playButton.setImageResource(getPlayIconRes(playButton));

			lastTickTime = System.currentTimeMillis();
			contentView.removeCallbacks(this);
			contentView.postDelayed(this, 383L);
			break;
		case 3:
			onSeekComplete(0);
			break;
		// Sent by stop(): marks the source idle instead of storing a pause state.
		case 5:
			setKeepScreen(false);
			getSharedSource().markIdle();
			if (playPosition > 0)
				getSharedSource().resumePosition = playPosition;
			onPlaybackStopped();
			break;
		default:
		}
	}

	/**
	 * play progress finished
	 */
	protected void onPlaybackComplete() {
	}

	/**
	 * update progress bar(value range 0~1000)
	 * 
	 * @param currentPosition
	 */
	protected final void updateProgress(int currentPosition) {
		if (null != seekBar) {
			// Position 30000 of 120000 gives 250; a zero or negative position or total gives 0.
			long step = currentPosition > 0 && player.getTotalTime() > 0 ? ((long) currentPosition * 1000) / player.getTotalTime() : 0;
			seekBar.setProgress((int) step);
		}
	}

	/**
	 * updating progress
	 */
	protected void onProgressUpdate() {
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
		// The seek is applied only when the touch ends, and onProgressChanged ignores intermediate
		// values.
		scrubbing = true;
	}
	
	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
		System.err.println("onStopTrackingTouch :: " + locked + " # "+ (seekBar == this.seekBar));
		if (seekBar == this.seekBar && !locked) {
			int seekTo = permilleToMs(seekBar.getProgress());
			player.seekTo(seekTo);
			playPosition = player.getCurrentPosition();
			onProgressUpdate();
			scrubbing = false;
		}

	}

	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		// True only when the detector recognised a gesture; its gestureState then selects the
		// action, and the flag is returned as consumed.
		boolean flag = gestureDetector == null ? false : gestureDetector.onTouch(view, event);
		if (flag) {
			switch (gestureDetector.gestureState) {
			case TouchGestureDetector.EVENT_CLICK: // single tap
				if (topBar != null) {
					// Taps are ignored without a top bar. A first tap schedules run() to toggle
					// the bars, and a second one within 207 ms toggles playback.
					if (tapPending) {
						tapPending = false;
						togglePlayState();
					} else {
						tapPending = true;
						contentView.removeCallbacks(this);
						contentView.postDelayed(this, 207L);
					}
				}
				break;
			case TouchGestureDetector.EVENT_DRAG_RIGHT:
				adjustSeek(1);
				break;
			case TouchGestureDetector.EVENT_DRAG_LEFT:
				adjustSeek(-1);
				break;
			case TouchGestureDetector.EVENT_DRAG_DOWN:
				// Dragging down lowers the volume one step and dragging up raises it, through
				// adjustVolume's sign handling.
				adjustVolume(1);
				break;
			case TouchGestureDetector.EVENT_DRAG_UP:
				adjustVolume(-1);
				break;
			case TouchGestureDetector.EVENT_DRAG_END: // gesture finished, apply the pending seek
				// The accumulated offset is applied in one seek at gesture end; earlier drag steps
				// only moved the seek bar.
				if (!locked && seekOffset != 0) {
					player.seekTo(getSeekTarget());
					fastSeeking = scrubbing = false;
					seekOffset = 0;
				}
				break;
			default:
				break;
			}

		}
		return flag;
	}

	private int seekOffset;

	/**
	 * Position 10000 with offset -16000 gives -6000, clamped to 0; a target at or past the total
	 * becomes the total minus 1000.
	 */
	private int getSeekTarget() {
		int delta = player.getCurrentPosition() + seekOffset;
		if (delta < 0) {
			delta = 0;
		} else if (delta >= player.getTotalTime()) {
			delta = player.getTotalTime() - 1000;// 减去1s
		}
		return delta;
	}

	/**
	 * 快进快退 首次5s 之后每次1s
	 * 
	 * @param amount
	 */
	private final void adjustSeek(int amount) {
		// The first step of a gesture sets ±5000 and then adds ±1000, so right drags give 6000,
		// 7000 and so on. Reversing mid-gesture changes the offset by only 1000.
		if (!locked) {
			scrubbing = fastSeeking = true;
			// start with 5 seconds, then step 1 second.
			if (seekOffset == 0) {
				if (amount < 0) {
					seekOffset = -5000;
				} else if (amount > 0) {
					seekOffset = 5000;
				}
			}
			if (amount < 0) {
				seekOffset -= 1000;
			} else {
				seekOffset += 1000;
			}
			updateProgress(getSeekTarget());
		}
	}

	/**
	 * 手势调节音量
	 * 
	 * @param amount
	 */
	private final void adjustVolume(int amount) {
		// A negative amount raises the volume one step, capped at maxVolume; otherwise it lowers
		// one step, floored at 0. Flags 0 asks for no system volume UI.
		int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (amount < 0) {
			current += 1;
			if (current >= maxVolume) {
				current = maxVolume;
			}
		} else {
			current -= 1;
			if (current < 0) {
				current = 0;
			}
		}
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current, 0);
	}

	/**
	 * resolve surface size here
	 */
	private final void fixDisplaySize() {
		// Fits the surface to the video's aspect ratio inside the content view.
		int containerWidth = contentView.getWidth();
		int containerHeight = contentView.getHeight();
		// A size of 0 appears before layout; an unchanged size returns early, so the surface is
		// resized only when the container changes.
		if (containerWidth == 0 || containerHeight == 0)
			return;
		if (lastDisplayWidth == containerWidth && lastDisplayHeight == containerHeight)
			return;
		lastDisplayWidth = containerWidth;
		lastDisplayHeight = containerHeight;
		Point videoSize =player.getVideoSize();
		int videoWidth = videoSize.x;
        int videoHeight = videoSize.y;
		System.err.println("fixDisplay 1 :: " + videoWidth + " # " + videoHeight);

		if (videoWidth == 0 || videoHeight == 0)
			return;
		System.err.println("fixDisplay 2 :: " + containerWidth + " # " + containerHeight);
		float widthRatio = (float) videoWidth / containerWidth;
		float heightRatio = (float) videoHeight / containerHeight;
		System.err.println("fixDisplay 3 :: " + widthRatio + " # " + heightRatio);
		// A 1920x1080 video in a 1080x1080 view gives ratios 1.78 and 1.0; width limits, so the
		// height becomes 1080*1080/1920 = 607.
		if (widthRatio > heightRatio) {
			containerHeight = Math.round(videoHeight * containerWidth / videoWidth);
		} else {
			containerWidth = Math.round(videoWidth * containerHeight / videoHeight);
		}
		System.err.println("fixDisplay 4 :: " + containerWidth + " # " + containerHeight);
		// A result within 2 px of the container snaps to the full container size.
		if (containerWidth + 2 >= lastDisplayWidth) {
			containerWidth = lastDisplayWidth;
		}
		if (containerHeight + 2 >= lastDisplayHeight) {
			containerHeight = lastDisplayHeight;
		}

		System.err.println("fixDisplay 5 :: " + containerWidth + " # " + containerHeight);

		surfaceHolder.setFixedSize(containerWidth, containerHeight);
	}

	// runnable
	@Override
	public final void run() {
		// The delayed single tap flips the bars.
		if (tapPending) {
			tapPending = false;
			setControlsVisible(topBar.getVisibility() != View.VISIBLE);
		}

		if (initPending) { // 初始化播放
			initPending = false;
			System.err.println("to init player");
			if (null != surfaceView) {
				surfaceView.setVisibility(View.VISIBLE);
			}
			// prepare creates the MediaPlayer, which setDataSource needs before it can reset and
			// prepare asynchronously.
			player.prepare(this, contentView.getContext());
			player.setDataSource(getSharedSource());
			// A failed attach is recorded so the tick loop retries it.
			if (null != surfaceView)
				displaySwitchPending = !player.attachSurface(surfaceHolder);
		}

		// The loop re-posts itself only while playing with a known duration; after a pause,
		// togglePlayState or code 1 starts it again.
		if (player.isPlaying() && player.getTotalTime() > 0) {
			if (null != surfaceView) {
				if (displaySwitchPending) {
					displaySwitchPending = !player.attachSurface(surfaceHolder);
				}
				if (!displaySwitchPending) {
					fixDisplaySize();
				}
			}
			playPosition = player.getCurrentPosition();
			// 快进快退时不更新进度
			if (!fastSeeking) {
				updateProgress(player.getCurrentPosition());
			}
			onProgressUpdate();
			if (null != topBar&& topBar.getVisibility() == View.VISIBLE) {
				if (scrubbing) {
					visibleElapsed = 0;
				} else {
					// Three 255 ms ticks add about 765 ms; once the sum reaches 3800 the bars
					// hide.
					visibleElapsed += System.currentTimeMillis() - lastTickTime;
				}
				if (visibleElapsed >= VISIBLE_DURATION) {
					setControlsVisible(false);
				}
			}
			int currentSecondaryProgress = player.getBufferedPercent();
			if (currentSecondaryProgress != lastSecondaryProgress) {
				lastSecondaryProgress = currentSecondaryProgress;
				if (null != seekBar) {
					// Buffer percent 0..100 is scaled to the seek bar's 0..1000.
					seekBar.setSecondaryProgress(player.getBufferedPercent() * 10);
				}
			}
			lastTickTime = System.currentTimeMillis();
			contentView.postDelayed(this, 255L);
		}
	}


	//以下回调方法 被子类重载

	/**
	 * 播放停止
	 */
	protected void onPlaybackStopped() {
		
	}

	/**
	 * 视频拖动播放结束
	 * 
	 * @param msec
	 */
	protected void onSeekComplete(int msec) {

	}

	/**
	 *  开始播放 准备完毕
	 */
	protected void onPlaybackStarted() {
		
	}
}
