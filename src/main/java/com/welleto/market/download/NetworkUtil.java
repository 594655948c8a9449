package com.welleto.market.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * The network type and the size headers of a response.
 */
public class NetworkUtil {

	public static boolean isWifi(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Content-Length, or 0 without it.
	 */
	public static long getContentLength(HttpResponse response) {
		Header header = response.getFirstHeader("Content-Length");
		return header == null ? 0 : Long.parseLong(header.getValue().trim());
	}

	/**
	 * The total after "/" in Content-Range ("bytes 0-99/100" gives 100), or 0 without it.
	 */
	public static long getRangeTotalLength(HttpResponse response) {
		Header header = response.getFirstHeader("Content-Range");
		if (header == null || header.getValue().indexOf('/') < 0) return 0;
		String total = header.getValue().substring(header.getValue().indexOf('/') + 1).trim();
		return "*".equals(total) ? 0 : Long.parseLong(total);
	}
}
