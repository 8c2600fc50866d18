/*
 * Formats timestamps in the default time zone. Each call builds its own SimpleDateFormat, so no
 * formatter is shared between calls; some methods take milliseconds and others seconds.
 */
package com.belrefen.common.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>
 * 日期工具类
 * </p>
 * 
 * 
 */
public final class DateUtil {

	@SuppressLint("SimpleDateFormat")
	public static final String formatDateTime(long timeInMillis) {
		SimpleDateFormat dateformat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		return dateformat.format(new Date(timeInMillis));
	}

	@SuppressLint("SimpleDateFormat")
	public static final String formatDate(long timeInSecond,
			String format) {
		SimpleDateFormat jtMinuteFormat = new SimpleDateFormat(format);
		// Input is in seconds and is scaled to milliseconds, unlike formatDateTime and
		// formatDotDate, which take milliseconds directly; e.g. 60 maps to one minute past the
		// epoch.
		return jtMinuteFormat.format(new Date(timeInSecond * 1000l));
	}

	@SuppressLint("SimpleDateFormat")
	public static final String formatHourMinute(long timeInSecond) {
		SimpleDateFormat jtMinuteFormat = new SimpleDateFormat("HH:mm");
		return jtMinuteFormat.format(new Date(timeInSecond * 1000l));
	}

	/**
	 * 2013.03.07
	 * 
	 * @param date
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	public static final String formatDotDate(long date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
		return format.format(new Date(date));
	}
}
