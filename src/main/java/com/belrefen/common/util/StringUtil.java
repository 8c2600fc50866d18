/*
 * Holds static helpers for strings, keyboard, screen size, unit conversion, network state, package
 * version, device id and request cancelling. Each one takes what it needs as an argument and keeps
 * no state.
 */
package com.belrefen.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.belrefen.util.http.RequestThread;

/**
 * <p>
 * 字符串、设备、网络的常用方法
 * </p>
 */
public final class StringUtil {

	public static boolean isEmpty(String s) {
		return TextUtils.isEmpty(s);
	}

	/** 中国大陆手机号 */
	public static boolean isMobile(String phone) {
		// Matches exactly eleven digits, the first being 1 and the second 3 to 9; a null input
		// gives false.
		return phone != null && phone.matches("^1[3-9]\\d{9}$");
	}

	public static void hideKeyboard(Activity activity) {
		// A null activity or no focused view does nothing, because the keyboard is hidden through
		// the focused view's window token.
		View focus = activity == null ? null : activity.getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	public static Point getScreenSize(Context context) {
		Point p = new Point();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(p);
		return p;
	}

	public static int dipToPx(Context context, float dip) {
		// Adding 0.5 before the cast rounds to the nearest pixel: at density 1.5, 10.3dp gives
		// 15.45 + 0.5 = 15.95, which becomes 15.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5F);
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Yields null when the service is missing or no network is active; both callers then
		// report false.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isWifi(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static PackageInfo packageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			// Any lookup failure becomes null, so getVersionName falls back to an empty string and
			// getVersionCode to 0.
			return null;
		}
	}

	public static String getVersionName(Context context) {
		PackageInfo info = packageInfo(context);
		return info == null ? "" : info.versionName;
	}

	public static int getVersionCode(Context context) {
		PackageInfo info = packageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** 取消请求，null安全 */
	public static void cancelTasks(Object... tasks) {
		// Null entries and objects that are not RequestThread are skipped, because instanceof is
		// false for them.
		for (Object task : tasks) {
			if (task instanceof RequestThread) {
				((RequestThread) task).cancel();
			}
		}
	}
}
