/*
 * Holds app-wide runtime facts in static fields that keep their defaults until init is called with
 * a non-null context.
 */
package com.belrefen.common.util;

import android.content.Context;

/**
 * <p>
 * 程序运行的相关信息信息(版本号/渠道号/密度)
 * </p>
 */
public final class AppInfo {
	// 版本号
	public static String versionName = "1.0.0";
	// 内部版本号
	public static int versionCode = 0;
	// 渠道号
	public static String channel = "";
	// 默认密度
	public static float density = 1.0F;

	/**
	 * 初始化
	 * 
	 * @param context
	 */
	public static final void init(Context context) {
		if (context != null) {
			density = context.getResources().getDisplayMetrics().density;
			versionCode = StringUtil.getVersionCode(context);
			String tempVersionName = StringUtil.getVersionName(context);
			if (!StringUtil.isEmpty(tempVersionName) && tempVersionName.contains(".")) {
				// Only the part before the last dot is kept, e.g. "2.3.1" becomes "2.3"; a name
				// without a dot leaves the default.
				versionName = tempVersionName.substring(0, tempVersionName.lastIndexOf("."));
			}
		}
	}
}
