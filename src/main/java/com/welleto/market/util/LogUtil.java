package com.welleto.market.util;

import android.util.Log;

/**
 * Log lines of the gift tab.
 */
public class LogUtil {
	public static void d(String tag, String message) {
		Log.d(tag, message);
	}

	public static void i(String tag, String message) {
		Log.i(tag, message);
	}
}
