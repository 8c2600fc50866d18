/*
 * Sends analytics events through MobclickAgent, stamping each event's parameter map with the
 * current hour and the app version before sending. The convenience methods all funnel into
 * recordEvent or recordEventValueWithParams.
 */
package com.belrefen.common.util;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.umeng.analytics.MobclickAgent;

import java.util.Map;

/**
 * <p>
 * 统计分析
 * </p>
 * 
 * 
 */
public class AnalyticsUtil {

	public static final void recordAccountStats(Context context, String type) {
		Map<String, String> data = new ArrayMap<String, String>();
		data.put("type", type);
		recordEvent(context, "AccountStats", data);
	}

	public static final void recordEventValue(Context context, String eventId, int value) {
		recordEventValueWithParams(context, eventId, null, value);
	}

	public static final void recordEvent(Context context, String eventId, Map<String, String> value) {
		if (value == null) {
			value = new ArrayMap<String, String>();
		}
		// The caller's map is modified in place; "time" is the local hour as two digits, e.g.
		// "09", and both keys overwrite any caller values of the same name.
		value.put("time", DateUtil.formatDate(System.currentTimeMillis() / 1000, "HH").toString());
		value.put("version", StringUtil.getVersionName(context));
		MobclickAgent.onEvent(context, eventId, value);
	}

	public static final void recordEventValueWithParams(Context context, String eventId, Map<String, String> value, int num) {
		if (value == null) {
			value = new ArrayMap<String, String>();
		}
		value.put("time", DateUtil.formatDate(System.currentTimeMillis() / 1000, "HH").toString());
		value.put("version", StringUtil.getVersionName(context));
		// num is sent as the event's numeric value alongside the stamped parameters.
		MobclickAgent.onEventValue(context, eventId, value, num);
	}

	public static final void recordSimpleEvent(Context context, String eventId) {
		recordEvent(context, eventId, null);
	}
}
