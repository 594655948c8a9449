package com.welleto.market.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.welleto.market.util.AppLogger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Downloads bytes start..end of url (from start + downloaded on) with a Range request into the
 * file at the save path, keeping its subConfig row current. It tells the handler when it starts
 * (message 1), how far it got (message 2, at most every half second) and when it ends (message
 * 3); obj is the url.
 */
public class SectionDownloader implements Runnable {
	static final int MSG_START = 1;
	static final int MSG_PROGRESS = 2;
	static final int MSG_END = 3;
	private Context context;
	private String url;
	private int start;
	private int end;
	private int sid;
	private Handler handler;
	private volatile boolean paused = false;
	private volatile int downloaded = 0;
	private volatile int sessionBytes = 0;
	private volatile int status = 0;

	public SectionDownloader(Context context, String url, int start, int end, int sid, Handler handler) {
		this.context = context;
		this.url = url;
		this.start = start;
		this.end = end;
		this.sid = sid;
		this.handler = handler;
	}

	public void run() {
		status = 1;
		saveRow();
		handler.sendMessage(Message.obtain(handler, MSG_START, url));
		DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
		httpClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
		RandomAccessFile file = null;
		try {
			if (start + downloaded <= end) {
				HttpGet get = new HttpGet(url);
				get.setHeader("Range", "bytes=" + (start + downloaded) + "-" + end);
				HttpResponse response = httpClient.execute(get);
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_PARTIAL_CONTENT) {
					throw new IOException("statusCode : " + response.getStatusLine().getStatusCode());
				}
				InputStream in = response.getEntity().getContent();
				file = new RandomAccessFile(DownloadPaths.getSavePath() + File.separator
						+ DownloadManager.fileNameOf(Uri.decode(Uri.parse(url).getLastPathSegment())), "rw");
				file.seek(start + downloaded);
				byte[] buffer = new byte[8192];
				long lastReport = System.currentTimeMillis();
				int count;
				while (!paused && start + downloaded <= end && (count = in.read(buffer)) != -1) {
					file.write(buffer, 0, count);
					downloaded += count;
					sessionBytes += count;
					if (System.currentTimeMillis() - lastReport >= 500) {
						lastReport = System.currentTimeMillis();
						saveRow();
						handler.sendMessage(Message.obtain(handler, MSG_PROGRESS, url));
					}
				}
			}
			// A body that ends before the section does is an exception.
			status = paused ? 4 : (start + downloaded > end ? 3 : 2);
		} catch (Exception e) {
			AppLogger.warn("SectionDownloader", url + "_" + sid + " : " + e);
			status = 2;
		} finally {
			try {
				if (file != null) file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			httpClient.getConnectionManager().shutdown();
		}
		saveRow();
		handler.sendMessage(Message.obtain(handler, MSG_END, url));
	}

	/**
	 * Stores downloaded and status in this section's subConfig row, inserting the row when
	 * missing unless paused: a paused section whose row is gone belongs to a deleted task.
	 */
	private void saveRow() {
		ContentValues values = new ContentValues();
		values.put("downloaded", downloaded);
		values.put("status", status);
		String[] args = { url, String.valueOf(sid) };
		if (DbHelper.getInstance(context).update("subConfig", values, "apkurl=? AND sid=?", args) == 0 && !paused) {
			values.put("apkurl", url);
			values.put("sid", sid);
			values.put("start", start);
			values.put("end", end);
			values.put("lastnettype", NetworkUtil.isWifi(context) ? 1 : 0);
			DbHelper.getInstance(context).insert("subConfig", null, values);
		}
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public int getDownloaded() {
		return downloaded;
	}

	public void setDownloaded(int downloaded) {
		this.downloaded = downloaded;
	}

	/**
	 * Bytes fetched since this downloader started.
	 */
	public int getSessionBytes() {
		return sessionBytes;
	}

	public int getStatus() {
		return status;
	}
}
