/*
 * Reads and writes boolean settings in the app's default SharedPreferences.
 */
package com.belrefen.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefUtil {

	public static final boolean getBoolean(Context context, String key, boolean defaultValue) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getBoolean(key, defaultValue);
	}

	public static final void putBoolean(Context context, String key, boolean value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// apply updates the in-memory value at once and writes to disk in the background, so a
		// following getBoolean already sees the new value.
		settings.edit().putBoolean(key, value).apply();
	}
}
