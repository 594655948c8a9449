package com.welleto.market.util;

import android.content.Context;
import android.os.AsyncTask;

import com.welleto.market.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET requests off the main thread; the answer goes back to a RequestCallback on the main thread.
 */
public class HttpRequester {
	private static final String TAG = "HttpRequester";
	private static final int TIMEOUT = 15000;
	private static HttpRequester instance = null;

	private HttpRequester() {
	}

	public static synchronized HttpRequester getInstance(Context context) {
		if (instance == null) {
			instance = new HttpRequester();
		}
		return instance;
	}

	/**
	 * GETs url. A 2xx answer's body goes to onPostExecute, any other answer's body to onError (""
	 * when the server could not be reached or read), a time-out to onTimeout with the url.
	 */
	public void request(final String url, final RequestCallback callback) {
		new AsyncTask<Void, Void, String[]>() {
			protected String[] doInBackground(Void... params) {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(TIMEOUT);
					conn.setReadTimeout(TIMEOUT);
					int status = conn.getResponseCode();
					boolean ok = status >= 200 && status < 300;
					InputStream in = ok ? conn.getInputStream() : conn.getErrorStream();
					String body = in == null ? "" : read(in);
					LogUtil.d(TAG, status + " " + url);
					return new String[] { ok ? "ok" : "error", body };
				} catch (SocketTimeoutException e) {
					return new String[] { "timeout", url };
				} catch (IOException e) {
					LogUtil.d(TAG, url + " " + e);
					return new String[] { "error", "" };
				}
			}

			protected void onPostExecute(String[] result) {
				if (result[0].equals("ok")) {
					callback.onPostExecute(result[1]);
				} else if (result[0].equals("timeout")) {
					callback.onTimeout(result[1]);
				} else {
					callback.onError(result[1]);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	/**
	 * The message of an error answer: the server's "msg" when the body is JSON that has one, else
	 * the general request_error text.
	 */
	public static String getErrorMessage(Context context, String result) {
		try {
			return new JSONObject(result).getString("msg");
		} catch (JSONException e) {
			return context.getString(R.string.request_error);
		}
	}
}
