/*
 * Thin wrappers over the private "sdk_config" SharedPreferences file for reading and writing longs
 * and strings. Writes use commit, which blocks until the value is saved.
 */
package com.ss.sys.ces.util;

import android.content.Context;

public class SharedPrefs {

	public static String getString(Context context, String tag) {
		return getStringOr(context, tag, "");
	}

	/**
	 * The Long is unboxed for putLong, so a null time throws NullPointerException.
	 */
	public static void putLong(Context context, String tag, Long time) {
		context.getSharedPreferences("sdk_config", Context.MODE_PRIVATE).edit()
				.putLong(tag, time).commit();
	}

	public static void putString(Context context, String tag, String value) {
		context.getSharedPreferences("sdk_config", Context.MODE_PRIVATE).edit()
				.putString(tag, value).commit();
	}

	public static Long getLong(Context context, String tag) {
		return getLongOr(context, tag, Long.valueOf(0L));
	}

	/**
	 * A missing key returns the default, and a null default falls back to 0.
	 */
	public static Long getLongOr(Context context, String tag, Long defaultValue) {
		return context.getSharedPreferences("sdk_config", Context.MODE_PRIVATE)
				.getLong(tag, defaultValue != null ? defaultValue : 0L);
	}

	public static String getStringOr(Context context, String tag,
			String defaultValue) {
		return context.getSharedPreferences("sdk_config", Context.MODE_PRIVATE)
				.getString(tag, defaultValue);
	}
}
