/*
 * Holds the state of one APK download. Download threads change it through the setters while the
 * list binds row views to it. Fields read across threads are volatile. Every view write runs in a
 * Runnable posted to the main looper, which first checks that the view's tag is still this task.
 * setStatus with a package name also writes the status to the database.
 */
package com.welleto.market.download;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welleto.market.R;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One APK download as the list shows it. The row's views given to bindProgress and bindStatus
 * show later changes of progress and status; they are set on the main thread.
 */
public class DownloadTask {
	/**
	 * Shared by all tasks, so ids count up from 1 across the process, even when tasks are made on
	 * several threads.
	 */
	private static final AtomicInteger nextId = new AtomicInteger(1);
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final int id = nextId.getAndIncrement();
	private Context context;
	private String url;
	private String iconUrl;
	private String appName;
	private String packageName;
	private String combId;
	public File file;
	private volatile int status = 0;
	private volatile long totalSize = 0;
	private volatile long downloadedSize = 0;
	private volatile int progress = 0;
	private String speed;
	private String statusText;
	/**
	 * Starts at construction time, and only setUpdateTime changes it.
	 */
	private long updateTime = System.currentTimeMillis();
	private ProgressBar progressBar;
	private TextView progressView;
	private TextView statusView;

	public DownloadTask(Context context, String url, String iconUrl, String appName,
			String packageName, String combId, File file, String downloadDir, boolean isNew) {
		this.context = context;
		this.url = url;
		this.iconUrl = iconUrl;
		this.appName = appName;
		this.packageName = packageName;
		this.combId = combId;
		this.file = file;
	}

	public int getId() {
		return id;
	}

	/**
	 * N of a combId "a-N-b"; 0 for any other form.
	 */
	public int getAppId() {
		// For example, "g-12-x" gives 12, and "g-x-y" gives 0 through the catch. "g-12-" splits
		// into two parts because split drops trailing empty strings, so it gives 0. null gives 0.
		String[] parts = combId == null ? new String[0] : combId.split("-");
		try {
			return parts.length == 3 ? Integer.parseInt(parts[1]) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String getUrl() {
		return url;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getAppName() {
		return appName;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getFilePath() {
		return file.getPath();
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
		showStatus();
	}

	/**
	 * Sets the status and stores it in the config row of the package.
	 */
	public void setStatus(int status, String packageName) {
		// Updates every config row with that package name, which is the argument and not this
		// task's own field.
		setStatus(status);
		ContentValues values = new ContentValues();
		values.put("status", status);
		DbHelper.getInstance(context).update("config", values, "packagename=?", new String[] { packageName });
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public long getDownloadedSize() {
		return downloadedSize;
	}

	public void setDownloadedSize(long downloadedSize) {
		this.downloadedSize = downloadedSize;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		showProgress();
	}

	public void setSpeed(String speed) {
		this.speed = speed;
	}

	/**
	 * The text that the status view shows while the task downloads.
	 */
	public void setProgressText(String text) {
		statusText = text;
		showStatus();
	}

	public String getStatusText() {
		return statusText;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public void bindProgress(ProgressBar bar, TextView text) {
		progressBar = bar;
		progressView = text;
		// A recycled row belongs to the task that bound it last.
		bar.setTag(this);
	}

	public void bindStatus(TextView text) {
		statusView = text;
		text.setTag(this);
	}

	private void showProgress() {
		// The Runnable reads progress when it runs, not when it is posted, so several quick
		// updates each show the latest value.
		mainHandler.post(new Runnable() {
			public void run() {
				// The tag is compared by identity. Once another task's bindProgress retags a
				// recycled bar, this task stops writing to it. progressView is set together with
				// progressBar, so checking the bar covers both.
				if (progressBar != null && progressBar.getTag() == DownloadTask.this) {
					progressBar.setProgress(progress);
					progressView.setText(progress + "%");
				}
			}
		});
	}

	private void showStatus() {
		mainHandler.post(new Runnable() {
			public void run() {
				if (statusView != null && statusView.getTag() == DownloadTask.this) {
					// While the task is downloading (status 1), text from setProgressText takes
					// the place of the label. Any other status, or no text yet, shows the string
					// from statusLabel.
					statusView.setText(status == 1 && statusText != null ? statusText : context.getString(statusLabel(status)));
				}
			}
		});
	}

	private static int statusLabel(int status) {
		switch (status) {
		case 1:
			return R.string.download_begin_download;
		case 2:
			return R.string.download_fail_download;
		case 3:
			return R.string.download_finish_download;
		case 4:
			return R.string.download_has_paused;
		// 0, and any code outside 1 to 4, reads as waiting.
		default:
			return R.string.download_waiting;
		}
	}
}
