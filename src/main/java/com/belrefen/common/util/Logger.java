/*
 * Writes info and error logs tagged with the calling class, method and line, sending them to the
 * callback when set and to android.util.Log otherwise. The enabled flag is read on every call, so
 * setting it false later silences output; the per-level finals copy its value once at class load.
 */
package com.belrefen.common.util;

import android.text.TextUtils;
import android.util.Log;

/**
 * <p>
 * 打印日志工具类
 * </p>
 * 
 * 
 */
public class Logger {

	public static LogCallback callback;
	public static String tag = "";

	public static boolean enabled = true;

	// 输出Debug日志
	private static final boolean debugEnabled = enabled;
	// 输出错误日志
	private static final boolean errorEnabled = enabled;
	// 输出信息日志
	private static final boolean infoEnabled = enabled;
	// 输出警告日志
	private static final boolean warnEnabled = enabled;
	// 输出text日志
	private static final boolean verboseEnabled = enabled;
	// 输出自定义日志
	private static final boolean wtfEnabled = enabled;

	public static StackTraceElement getCallerStackTrace() {
		// Fixed depth 4 assumes this is called directly from info or error, so the frame reached
		// is their caller; an extra wrapper layer would report the wrong frame.
		return Thread.currentThread().getStackTrace()[4];
	}

	private static String formatLogTag(StackTraceElement caller) {
		// 获取类名
		String className = caller.getClassName();
		// 格式化为可读的格式
		String formatLog = String.format("%s.%s(L:%d)",
				className.substring(className.lastIndexOf(".") + 1), caller.getMethodName(),
				caller.getLineNumber());
		if (!TextUtils.isEmpty(tag)) {
			return tag + ":" + formatLog;
		} else {
			return formatLog;
		}
	}

	public static void info(String msg) {
		if (enabled && infoEnabled) {
			String log = formatLogTag(getCallerStackTrace());
			if (callback != null) {
				callback.print(log, msg);
			} else {
				Log.i(log, msg);
			}
		}
	}

	public static void error(String msg, Throwable throwable) {
		if (enabled && errorEnabled) {
			String log = formatLogTag(getCallerStackTrace());
			if (callback != null) {
				callback.print(log, msg, throwable);
			} else {
				Log.e(log, msg, throwable);
			}
		}
	}

	/**
	 * 日志回调
	 * 
	 * 
	 * 
	 */
	public interface LogCallback {

		/**
		 * 打印日志
		 * 
		 * @param title
		 * @param msg
		 */
		void print(String title, String msg);

		void print(String title, String msg, Throwable throwable);
	}
}
