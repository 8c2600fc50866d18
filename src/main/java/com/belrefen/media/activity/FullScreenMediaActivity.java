package com.belrefen.media.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.belrefen.media.PlayerControls;
import com.belrefen.media.ctrl.AbsVideoViewCtrl;
import com.belrefen.util.ui.listener.ViewEventListener;
import com.sylera.snail.cpa.R;

/**
 * 全屏视频播放，播放 PlaylistManager 中的视频
 */
public class FullScreenMediaActivity extends Activity implements ViewEventListener {

	private PlayerControls controls;
	private boolean paused;

	public static final void launch(Activity activity, short type) {
		FullScreenMediaActivity.launchWithIntent(activity, new Intent(), type);
	}

	/**
	 * activity must really be an Activity, or the cast throws ClassCastException.
	 */
	public static final void launchWithIntent(Context activity, Intent intent, short type) {
		Activity act = (Activity) activity;
		intent.putExtra("KEY", type);
		intent.setClass(act, FullScreenMediaActivity.class);
		act.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		setContentView(R.layout.media_ac_full_screen);
		controls = new PlayerControls(findViewById(R.id.media_layout_player), true, true);
		controls.setControlListener(this);
		controls.setFullScreenMode(true);
	}

	@Override
	public void onViewEvent(View v, int what) {
		switch (what) {
			case 1: // 退出全屏
			case 13: // 返回
			case 14: // 列表已播完
			case 15: // 没有可播放的视频
				finish();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// paused is set only in onPause, so the first onResume after onCreate does not try to
		// resume.
		if (paused) {
			paused = false;
			// Playback resumes only if the shared source is still active.
			if (AbsVideoViewCtrl.getSharedSource().isActive()) {
				controls.resumeMedia();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
		controls.savePositionAndRelease();
	}

	@Override
	protected void onDestroy() {
		// Stops the player and drops the saved position, unlike onPause which keeps it.
		controls.releasePlayer();
		super.onDestroy();
	}
}
