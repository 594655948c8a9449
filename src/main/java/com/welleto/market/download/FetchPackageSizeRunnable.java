/*
 * Looks up the byte length of a package URL with a ranged HTTP GET on whichever thread runs it,
 * stores that length in the config table, and reports it to a Handler. run drives the retries:
 * fetchSize returns true when another attempt is wanted, and run allows three retries after the
 * first try, so at most four requests are made. A success either updates the row whose apkurl
 * matches or inserts the caller's ContentValues as a new row. It then posts message 4 with the
 * size in arg1 and the URL in obj. A failed fourth attempt posts the same message with size 0.
 */
package com.welleto.market.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.welleto.market.util.AppLogger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class FetchPackageSizeRunnable implements Runnable {
	private String url = null;
	/**
	 * Number of retries already made. fetchSize reads it to decide whether a failure is final, so
	 * run must increase it before each repeat call.
	 */
	private int retryCount = 0;
	private Context context = null;
	private Handler handler = null;
	/**
	 * Column values for a new config row. saveTotalSize puts totalsize and lastnettype into this
	 * same object before inserting it.
	 */
	private ContentValues values = null;

	public FetchPackageSizeRunnable(Context context, String url,
			ContentValues values, Handler handler) {
		this.context = context;
		this.url = url;
		this.values = values;
		this.handler = handler;
	}

	public void run() {
		boolean retry = fetchSize();
		// Example: if every try fails, fetchSize runs with retryCount 0, 1, 2 and 3, which is four
		// requests, and the finally block of the last one posts size 0.
		while (retry && retryCount < 3) {
			retryCount++;
			retry = fetchSize();
		}
	}

	private boolean fetchSize() {
		// A new client is built for each attempt, and its connection manager is shut down in
		// finally whether the attempt succeeds, fails or throws.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setIntParameter(
				CoreConnectionPNames.SO_TIMEOUT,
				5000);
		httpClient.getParams().setIntParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT,
				5000);
		HttpResponse response = null;
		boolean finished = false;
		try {
			HttpGet get = new HttpGet(url);
			// The open-ended range asks for the whole body. A server may answer 206 with a
			// Content-Range total or 200 with a Content-Length, and both status codes are accepted
			// below.
			get.setHeader("Range", "bytes=0-");
			response = httpClient.execute(get);
			int statusCode = response.getStatusLine().getStatusCode();
			AppLogger.info("FetchPackageSizeRunnable", "statusCode : "
					+ statusCode);
			if (statusCode == HttpStatus.SC_OK
					|| statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
				if (response.getEntity() == null) {
					AppLogger.warn("FetchPackageSizeRunnable",
							"response entity is null...");
				}
				// Content-Length is tried first. A 0 from it falls back to the total in the range
				// header, and both values are narrowed to int.
				int totalSize = (int) NetworkUtil.getContentLength(response);
				if (totalSize == 0) {
					totalSize = (int) NetworkUtil.getRangeTotalLength(response);
				}
				if (totalSize == 0) {
					AppLogger.warn("FetchPackageSizeRunnable",
							"totalSize is 0");
					// Having no usable length counts as a failure to retry, the same as a status
					// other than 200 or 206.
					return true;
				}
				AppLogger.info("FetchPackageSizeRunnable", "totalSize is "
						+ totalSize);
				saveTotalSize(url, totalSize);
				// 回调
				notifyFinished(totalSize);
				finished = true;
			} else {
				// 服务异常，默认retry，除非超过次数
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// 异常时默认retry，除非超过次数
			return retryCount < 3;
		} finally {
			// 超过retry次数且未成功，回调0，并退出
			if (retryCount >= 3 && !finished) {
				notifyFinished(0);
			}
			httpClient.getConnectionManager().shutdown();
		}
		return false;
	}

	/**
	 * 保存totalSize到数据库中
	 * 
	 * @param totalSize
	 */
	private void saveTotalSize(String url, int totalSize) {
		// apkurl is the key. An existing row for this URL only gets its totalsize updated. If the
		// query gives no cursor or an empty one, the constructor's values are inserted as a new
		// row.
		Cursor cursor = DbHelper
				.getInstance(context)
				.query("config", new String[] { "*" }, "apkurl=?",
						new String[] { url }, null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				ContentValues values = new ContentValues();
				values.put("totalsize", totalSize);
				DbHelper
						.getInstance(context)
						.update("config", values, "apkurl=?",
								new String[] { url });
				cursor.close();
				return;
			} else {
				cursor.close();
			}
		}
		AppLogger.info("FetchPackageSizeRunnable", "initDownloadConfig : "
				+ url);
		values.put("totalsize", totalSize);
		// lastnettype records 1 when the device is on Wi-Fi at insert time and 0 otherwise.
		values.put("lastnettype", NetworkUtil.isWifi(context) ? 1 : 0);
		DbHelper.getInstance(context).insert("config", null, values);
	}

	/**
	 * 通知是否完成
	 * 
	 * @param size
	 *            获取到的大小，失败时为0
	 */
	private void notifyFinished(int size) {
		AppLogger.info("FetchPackageSizeRunnable",
				"finish fetch packagesize, send message");
		// What code 4 marks a size result, and obj carries the URL so the receiver can tell which
		// package the size belongs to.
		Message msg = Message.obtain(handler, 4);
		msg.arg1 = size;
		msg.obj = url;
		handler.sendMessage(msg);
	}
}
