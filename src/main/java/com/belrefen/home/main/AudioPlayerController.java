/*
 * Process-wide audio playback controller built on AbsVideoPlayerCtrl that drives two sets of views
 * at once: the list item or button bound through bindItemView, bindPlayButton or
 * bindPlayButtonState, and the floating window layout bound through bindPlayerLayout. playMedia
 * writes the source, media type and key material into the inherited shared state. The bind methods
 * with initState true then stop current playback and call scheduleInit. The player callbacks
 * onPlayStarted, onProgressTick and onPlayStopped push times, icons and the playing/close layouts
 * to whichever views are bound, and the paused flag decides whether a play click reloads or
 * resumes.
 */
package com.belrefen.home.main;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belrefen.media.player.PlayerEngine;
import com.belrefen.media.ctrl.AbsVideoPlayerCtrl;
import com.belrefen.media.ctrl.VideoPlayManager;
import com.belrefen.util.ui.listener.UiEventListener;
import com.sylera.snail.cpa.CpaApplication;
import com.sylera.snail.cpa.R;

public class AudioPlayerController extends AbsVideoPlayerCtrl implements
		UiEventListener {

	/**
	 * Single shared instance, created lazily in getInstance with the application context as its
	 * inherited context.
	 */
	private static AudioPlayerController instance;
	
	/**
	 * Views of the currently bound list item or button; they are reset and replaced whenever a
	 * different item view or button is bound.
	 */
	private ImageView			playButton;
	private TextView			currentTimeView;
	private TextView			totalTimeView;
	/**
	 * Views inside the floating window layout, set only by bindPlayerLayout and updated alongside
	 * the item views.
	 */
	private ImageView			layoutPlayButton;
	private TextView			layoutCurrentTime;
	private TextView			layoutTotalTime;
	private View				containerView;
	private View				layoutView;
	/**
	 * Title of the current media, copied to both name views by playMedia and again whenever the
	 * window layout is bound.
	 */
	private String				title;
	private TextView			nameView;
	private TextView			playingNameView;
	private View				playingLayout;
	private View				closeLayout;
	
	/**
	 * Identify the media now loaded for isSameMedia; resetIds sets all four to -1.
	 */
	public long					courseId;
	public long					chapterId;
	public long					sectionId;
	public long					lessonId;
	
	/**
	 * paused is set by onPlayStopped and cleared by playMedia or by a play click that reloads;
	 * while it is true, a play click reloads the source instead of resuming.
	 */
	private boolean				started,paused;
	/**
	 * Passed to FloatPlayerWindow.showWindow as containTitle, which chooses the window's vertical
	 * position.
	 */
	public boolean				playOnLoad;
	public static AudioPlayerController getInstance() {

		// The class-level lock gives concurrent callers the same instance, and the context is
		// stored before the instance is returned.
		synchronized (AudioPlayerController.class) {
			if (instance == null) {

				instance = new AudioPlayerController();
				instance.context = CpaApplication.getInstance().getApplicationContext();
			}

			return instance;
		}
	}

	private AudioPlayerController() {
	}

	/**
	 * Called by FloatPlayerWindow.showWindow each time it inflates the window. Each lookup may
	 * return null and every use is guarded, so layouts lacking some of these views still bind.
	 * This seek bar goes to setSecondarySeekBar so the item's own bar stays primary, and only one
	 * of the playing layout and close layout is shown, chosen by whether the player is playing
	 * now.
	 */
	public final void bindPlayerLayout(View playerView){
		layoutView = playerView;
		layoutCurrentTime = (TextView) layoutView.findViewById(R.id.media_tv_current_time);
		layoutTotalTime = (TextView) layoutView.findViewById(R.id.media_tv_total_time);
		layoutPlayButton = (ImageView) layoutView.findViewById(R.id.media_iv_play);
		playingLayout = layoutView.findViewById(R.id.media_ll_playing);
		nameView = (TextView) layoutView.findViewById(R.id.media_tv_name);
		playingNameView = (TextView) layoutView.findViewById(R.id.media_tv_playing_name);
		if(nameView != null){
			nameView.setText(title);
		}
		if(playingNameView != null){
			playingNameView.setText(title);
		}
		closeLayout = layoutView.findViewById(R.id.media_ll_close);
		
		if(layoutPlayButton != null){
			layoutPlayButton.setOnClickListener(this);
		}
		setSecondarySeekBar((SeekBar) layoutView.findViewById(R.id.media_seekbar_video));
		if(player != null&& player.isPlaying()){
			if(playingLayout != null){
				playingLayout.setVisibility(View.VISIBLE);
			}
			if(closeLayout != null){
				closeLayout.setVisibility(View.GONE);
			}
			if(layoutTotalTime != null){
				int totalTime = player.getTotalTime();
				// A negative total time is skipped, so the text keeps its previous value.
				if (totalTime >= 0) {
					layoutTotalTime.setText(formatTime(totalTime));
				}
			}
			if(layoutPlayButton != null){
				layoutPlayButton.setImageResource(R.drawable.audio_iv_stop);
			}
		}else{
			if(layoutPlayButton != null){
				layoutPlayButton.setImageResource(R.drawable.audio_iv_play);
			}
			if(playingLayout != null){
				playingLayout.setVisibility(View.GONE);
			}
			if(closeLayout != null){
				closeLayout.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Bind view holder.
	 * 
	 * @param itemView
	 *            the item view
	 * @param initState
	 *            是否立即播放
	 */
	public final void bindItemView(View itemView, boolean initState) {

		// The old view's button, current time and seek bar are reset before the fields are
		// reassigned below, because afterwards they could no longer be reached; the old seek bar
		// is looked up again from the old container.
		if (containerView != null) {
			if (containerView != itemView) {
				// 不是同一个视图控制器
				if (playButton != null) {
					playButton.setOnClickListener(null);
					playButton.setImageResource(R.drawable.audio_iv_play);
				}

				if (currentTimeView != null) {
					currentTimeView.setText("00:00");
				}

				SeekBar sb = (SeekBar) containerView
						.findViewById(R.id.media_seekbar_video);
				if (sb != null) {
					sb.setOnSeekBarChangeListener(null);
					sb.setProgress(0);
				}
			}
		}

		containerView = itemView;
		currentTimeView = (TextView) itemView
				.findViewById(R.id.media_tv_current_time);
		totalTimeView = (TextView) itemView
				.findViewById(R.id.media_tv_total_time);
		playButton = (ImageView) itemView.findViewById(R.id.media_iv_play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		setSeekBar((SeekBar) itemView.findViewById(R.id.media_seekbar_video));

		// With initState true a fresh load starts: setup with this view's context, show the stop
		// icon, stop whatever is playing, then schedule initialization of the source held in the
		// shared state. Otherwise the icons, total time and layouts are only synced to the
		// player's current state.
		if (initState) {
			setup(itemView.getContext());
			if (playButton != null) {
				playButton.setImageResource(R.drawable.audio_iv_stop);
			}
			stopPlayback();// 先停止

			started = true;
			scheduleInit();
		} else {
			if (isPlaying()) {
				if (playButton != null) {
					playButton.setImageResource(R.drawable.audio_iv_stop);
				}
				if(totalTimeView != null && player != null){
					int totalTime = player.getTotalTime();
					if (totalTime >= 0) {
						totalTimeView.setText(formatTime(totalTime));
					}
				}
				if(playingLayout!=null){
					playingLayout.setVisibility(View.VISIBLE);
				}
				if(closeLayout != null){
					closeLayout.setVisibility(View.GONE);
				}
			} else {
				if (playButton != null) {
					playButton.setImageResource(R.drawable.audio_iv_play);
				}
				if(playingLayout != null){
					playingLayout.setVisibility(View.GONE);
				}
				if(closeLayout != null){
					closeLayout.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * 
	 * Bind play button.
	 * 
	 * @Title: bindPlayButton
	 * @Description: 自动播放
	 * @param playButton
	 */
	public final void bindPlayButton(ImageView playButton) {

		// Always starts a fresh load, unlike bindPlayButtonState; a null button still stops
		// playback and schedules initialization, just without setup or an icon.
		this.playButton = playButton;
		if (playButton != null) {
			playButton.setOnClickListener(this);
			setup(playButton.getContext());
			playButton.setImageResource(R.drawable.audio_iv_stop);
		}
		stopPlayback();// 先停止

		started = true;
		scheduleInit();
	}

	/**
	 * 
	 * Bind play button state.
	 * 
	 * @Title: bindPlayButtonState
	 * @Description: 修改播放按钮状态
	 * @param button
	 * @param initState
	 *            是否立即播放
	 */
	public final void bindPlayButtonState(ImageView button, boolean initState) {

		// Only a different button triggers the reset of the previous button, time view and
		// container seek bar; passing the same button again keeps its state.
		if (playButton != null && playButton != button) {

			if (playButton != null) {
				playButton.setOnClickListener(null);
				playButton.setImageResource(R.drawable.audio_iv_play);
			}

			if (currentTimeView != null) {
				currentTimeView.setText("00:00");
			}

			if (containerView != null) {
				SeekBar sb = (SeekBar) containerView
						.findViewById(R.id.media_seekbar_video);
				if (sb != null) {
					sb.setOnSeekBarChangeListener(null);
					sb.setProgress(0);
				}
			}
		}

		playButton = button;
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Same split as bindItemView, except that no total time is written when playback is
		// already running.
		if (initState) {
			if (button != null) {
				setup(button.getContext());
			}
			stopPlayback();// 先停止
			if (button != null) {
				button.setImageResource(R.drawable.audio_iv_stop);
			}

			started = true;
			scheduleInit();
		} else {
			if (isPlaying()) {
				if (button != null) {
					button.setImageResource(R.drawable.audio_iv_stop);
				}
				if(playingLayout!=null){
					playingLayout.setVisibility(View.VISIBLE);
				}
				if(closeLayout != null){
					closeLayout.setVisibility(View.GONE);
				}
			} else {
				if (button != null) {
					button.setImageResource(R.drawable.audio_iv_play);
				}
				if(playingLayout != null){
					playingLayout.setVisibility(View.GONE);
				}
				if(closeLayout != null){
					closeLayout.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Does not itself call scheduleInit; a later bind with initState true or a play click does.
	 * keyIv must hold at least 16 characters or substring throws: the first 16 become audioKey and
	 * the rest audioIv, so a 32-character value splits into two 16-character halves. Clearing
	 * paused makes the next play click resume instead of reload.
	 */
	public void playMedia(String url, String keyIv,String title) {

		getSharedState().setSource(url, (byte) 1);
		getSharedState().mediaType = 1;
		getSharedState().serverType = 0;
		getSharedState().audioKey = keyIv.substring(0, 16);
		getSharedState().audioIv = keyIv.substring(16);
		this.title = title;
		
		if(nameView != null){
			nameView.setText(title);
		}
		if(playingNameView != null){
			playingNameView.setText(title);
		}
		paused = false;
	}

	@Override
	protected PlayerEngine createPlayer() {

		return VideoPlayManager.getInstance();
	}

	@Override
	protected void onPlayStarted() {

		started = true;
		// A negative total time is shown as an empty string.
		int totalTime = player.getTotalTime();
		String formatTime = totalTime < 0 ? "" : formatTime(totalTime);
		if (totalTimeView != null) {
			totalTimeView.setText(formatTime);
		}
		// The first start opens the floating window, whose showWindow binds the layout through
		// bindPlayerLayout and sets its views from the player's state; while the window is already
		// showing, the bound layout is updated here instead.
		if(!FloatPlayerWindow.getInstance().isShowing()){
			FloatPlayerWindow.getInstance().showWindow(playOnLoad);
			FloatPlayerWindow.getInstance().setShowing(true);
		}else{
			if(playingLayout != null){
				playingLayout.setVisibility(View.VISIBLE);
			}
			if(closeLayout != null){
				closeLayout.setVisibility(View.GONE);
			}
			if(layoutTotalTime != null){
				layoutTotalTime.setText(formatTime);
			}
		}
		if(layoutPlayButton != null){
			layoutPlayButton.setImageResource(R.drawable.audio_iv_stop);
		}
	}

	@Override
	protected void onProgressTick() {
		// Negative positions are skipped; otherwise the item's and the window's current-time views
		// get the same text.
		int currentPosition = player.getCurrentPosition();
		if (currentPosition < 0) {
			return;
		}
		String formatTime = formatTime(currentPosition);
		if (currentTimeView != null) {
			currentTimeView.setText(formatTime);
		}
		if(layoutCurrentTime != null){
			layoutCurrentTime.setText(formatTime);
		}
	}

	@Override
	protected void onPlayStopped() {

		if (playButton != null) {
			playButton.setImageResource(R.drawable.audio_iv_play);
		}
		if(layoutPlayButton != null){
			layoutPlayButton.setImageResource(R.drawable.audio_iv_play);
		}
		// Marks playback as stopped, so the next play click reloads the source through
		// scheduleInit.
		paused = true;
		if(playingLayout != null){
			playingLayout.setVisibility(View.GONE);
		}
		if(closeLayout != null){
			closeLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Stops playback only when a player exists, then clears the ids so isSameMedia reports false
	 * for any positive ids.
	 */
	public void release() {

		if (player != null) {
			stopPlayback();
		}
		resetIds();
	}

	public void resetIds() {
		//重置课程或学习包
		courseId = -1;	
		chapterId =-1;
		sectionId = -1;
		lessonId = -1;
	}
	
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// When paused, setup needs a context from the bound button or, without one, from
		// containerView, which must then be non-null; serverType is reset to 0 before
		// scheduleInit. Otherwise resumeMedia runs and both buttons and layouts are set from
		// player.isPlaying() afterwards, opening the floating window if playback runs and it is
		// not showing.
		case R.id.media_iv_play:
			if(paused){
				paused = false;
				if(playButton != null){
					setup(playButton.getContext());
				}else{
					setup(containerView.getContext());
				}
				getSharedState().serverType = 0;
				scheduleInit();
				if(playButton != null){
					playButton.setImageResource(R.drawable.audio_iv_stop);
				}
				if(layoutPlayButton != null){
					layoutPlayButton.setImageResource(R.drawable.audio_iv_stop);
				}
			}else{
				resumeMedia();
				if (playButton != null) {
					if (player.isPlaying()) {
						playButton.setImageResource(R.drawable.audio_iv_stop);
						if(!FloatPlayerWindow.getInstance().isShowing()){
							FloatPlayerWindow.getInstance().showWindow(playOnLoad);
							FloatPlayerWindow.getInstance().setShowing(true);
						}
					} else {
						playButton.setImageResource(R.drawable.audio_iv_play);
					}
				}
				if(layoutPlayButton != null){
					if(player.isPlaying()){
						layoutPlayButton.setImageResource(R.drawable.audio_iv_stop);
						if(playingLayout != null){
							playingLayout.setVisibility(View.VISIBLE);
						}
						if(closeLayout != null){
							closeLayout.setVisibility(View.GONE);
						}
					}else{
						layoutPlayButton.setImageResource(R.drawable.audio_iv_play);
						if(playingLayout != null){
							playingLayout.setVisibility(View.GONE);
						}
						if(closeLayout != null){
							closeLayout.setVisibility(View.VISIBLE);
						}
					}
				}
			}
			break;
		}
	}

	@Override
	public void onUiEvent(short type, Object... args) {
	}

	/**
	 * Both routes require the same section and lesson: a positive courseId compared with the
	 * stored course, or else a positive chapterId compared with the stored chapter. With stored
	 * course 5, section 2, lesson 9, the call (5, 0, 2, 9) is true and (5, 0, 2, 8) false; after
	 * resetIds any call with positive ids is false.
	 */
	public boolean isSameMedia(long courseId, long chapterId,long sectionId,long lessonId){
		
		boolean same=false;
		if (courseId > 0 &&this.sectionId==sectionId&&this.courseId==courseId) {
			same = (this.lessonId == lessonId);
		}else if(chapterId>0 && this.chapterId == chapterId &&this.sectionId==sectionId){
			same = (this.lessonId == lessonId);
		}
		
		return same;
	}
	
	/**
	 * Returns false until the inherited player exists, so callers need no null check.
	 */
	public boolean isPlaying(){
		if(player != null){
			return player.isPlaying();
		}
		
		return false;
	}
	
}
