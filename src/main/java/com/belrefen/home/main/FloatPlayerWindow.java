/*
 * Floating audio-player window added through the WindowManager above every page. showWindow
 * inflates a fresh layout, sizes it to the screen width less side margins, binds it to
 * AudioPlayerController and adds it, and hideWindow removes it. The showing flag is kept apart
 * from the WindowManager: callers set it after showWindow, the close button clears it, and
 * updateWindowPosition acts only while it is true.
 */
package com.belrefen.home.main;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sylera.snail.cpa.R;

import com.belrefen.common.util.AppInfo;
import com.belrefen.common.util.StringUtil;
import com.sylera.snail.cpa.CpaApplication;

/**
 * 用于显示在所有页面之上的悬浮窗。
 * 
 */
public class FloatPlayerWindow implements View.OnClickListener{

	private Context context;
	private static FloatPlayerWindow instance;
	private WindowManager windowManager;
	private Point screenSize;
	private View windowView;
	private boolean showing;
	/**
	 * Lazily created singleton; the constructor reads the application context, window manager and
	 * screen size once.
	 */
	public static FloatPlayerWindow getInstance() {
		synchronized (FloatPlayerWindow.class) {
			if (instance == null) {
				instance = new FloatPlayerWindow();
			}
			return instance;
		}
	}

	private FloatPlayerWindow() {
		context = CpaApplication.getInstance().getApplicationContext();
		windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		screenSize = StringUtil.getScreenSize(context);
	}

	/**
	 * Each call inflates and adds a new view and remembers only that one in windowView, so every
	 * showWindow should be matched by hideWindow before the next.
	 */
	public void showWindow(boolean containTitle) {
		int margin = context.getResources().getDimensionPixelOffset(R.dimen.height_catebar);
		int sideMargin = (int) (8 * AppInfo.density);
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, 0, 0,
				PixelFormat.TRANSPARENT);

		// Touches outside pass to the windows below, the window never takes key focus and it may
		// appear over the lock screen; the system window type keeps it above every activity.
		params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		params.gravity = Gravity.LEFT | Gravity.TOP;

		// containTitle puts the top edge at the screen height; otherwise it sits 2.5 catebar
		// heights above, e.g. height 1920 and margin 96 give 1920 - 96 - 96 - 48 = 1680.
		if (containTitle) {
			params.y = screenSize.y;
		}else {
			params.y = screenSize.y - margin - margin - margin/2;
		}
		params.x = sideMargin;
		
		windowView = LayoutInflater.from(context).inflate(com.sylera.snail.cpa.R.layout.media_window_play_media, null);
		RelativeLayout rlPlay = (RelativeLayout) windowView.findViewById(com.sylera.snail.cpa.R.id.media_rl_play);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rlPlay.getLayoutParams();
		windowView.findViewById(com.sylera.snail.cpa.R.id.media_iv_close).setOnClickListener(this);
		// The play row fills the screen less 8 dp on each side, e.g. 1080 px at density 3 gives
		// 1080 - 48 = 1032.
		layoutParams.width = screenSize.x-sideMargin*2;
		AudioPlayerController.getInstance().bindPlayerLayout(rlPlay);

		windowManager.addView(windowView, params);
	}
	/**
	 * Removes the view from the latest showWindow, which must have run; it leaves the showing flag
	 * unchanged.
	 */
	public void hideWindow(){
		windowManager.removeView(windowView);
	}
	
	/**
	 * Rebuilds the same flags and position as showWindow and applies them to the existing view;
	 * nothing happens while showing is false.
	 */
	public void updateWindowPosition(boolean containTitle){
		if (showing) {
			final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, 0, 0,
					PixelFormat.TRANSPARENT);

			params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
							| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
			params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
			params.gravity = Gravity.LEFT | Gravity.TOP;
			params.x = (int) (8 * AppInfo.density);
		
			if (containTitle) {
				params.y = screenSize.y;
			}else {
				int margin = context.getResources().getDimensionPixelOffset(R.dimen.height_catebar);
				params.y = screenSize.y - margin - margin - margin/2;
			}
			windowManager.updateViewLayout(windowView, params);
		}
	}
	
	public void setShowing(boolean showing){
		this.showing = showing;
	}
	public boolean isShowing(){
		return this.showing;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Closing hides the window, clears showing so the next playback start reopens it, and
		// resets the controller's media ids.
		case com.sylera.snail.cpa.R.id.media_iv_close:
			hideWindow();
			showing = false;
			AudioPlayerController.getInstance().resetIds();
			break;
		}
	}
}
