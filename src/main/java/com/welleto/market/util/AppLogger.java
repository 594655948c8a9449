package com.welleto.market.util;

import android.util.Log;

/**
 * Log lines of the download engine and the API requests.
 */
public class AppLogger {
	public static void info(String tag, String message) {
		Log.i(tag, message);
	}

	public static void warn(String tag, String message) {
		Log.w(tag, message);
	}
}
