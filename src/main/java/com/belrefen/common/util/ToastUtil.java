/*
 * Shows short centered toasts on the main thread, dropping a repeat of the same text or resource
 * within two seconds of the last shown toast. The toast and last-shown state are static, so all
 * instances share one throttle and one current toast.
 */
package com.belrefen.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

/**
 * <p>
 * 用来管理Toast，避免重复显示
 * </p>
 * 
 */
public class ToastUtil {

	private Context context;
	private final Handler handler;

	private static Toast toast;
	private static int lastResId;
	private static long lastShowTime;
	private static String lastMessage;

	public ToastUtil(Context context) {
		this.context = context.getApplicationContext();
		this.handler = new Handler(Looper.getMainLooper());
	}

	public void showToast(int resId) {
		// E.g. the same id at 0 ms and 1500 ms shows once, and again at 2100 ms. Removing then
		// posting collapses rapid requests into one run, which reads lastResId when it runs and so
		// shows the newest id.
		if (resId != lastResId || System.currentTimeMillis() - lastShowTime >= 2000L) {
			if (toast != null) {
				toast.cancel();
			}
			lastResId = resId;
			handler.removeCallbacks(showResRunnable);
			handler.post(showResRunnable);
		}
	}

	// 显示Toast文本
	public void showToast(String message) {
		if (!TextUtils.isEmpty(message) && (!message.equals(lastMessage) || System.currentTimeMillis() - lastShowTime >= 2000L)) {
			lastMessage = message;
			handler.removeCallbacks(showTextRunnable);
			handler.post(showTextRunnable);
		}
	}

	private Runnable showResRunnable = new Runnable() {

		@Override
		public void run() {
			toast = Toast.makeText(context, lastResId, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			lastShowTime = System.currentTimeMillis();
		}
	};
	private Runnable showTextRunnable = new Runnable() {

		@Override
		public void run() {
			toast = Toast.makeText(context, lastMessage, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			lastShowTime = System.currentTimeMillis();
		}
	};
}
