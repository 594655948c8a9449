/*
 * Starts an update download for one UpdateInfo row. When neither a download task nor a saved file
 * exists for it yet, it first records a statistics event.
 */
package com.welleto.market.util;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.welleto.market.StatsTracker;
import com.welleto.market.download.DownloadManager;
import com.welleto.market.download.DownloadPaths;

import java.io.File;

class UpdateClickListener implements View.OnClickListener {
	final UpdateInfo item;
	final AppListAdapter adapter;

	UpdateClickListener(AppListAdapter adapter, UpdateInfo item) {
		this.adapter = adapter;
		this.item = item;
	}

	public void onClick(View view) {
		boolean isExistTask = DownloadManager.getInstance(adapter.context)
				.isTaskExists(item.getUrl(), item.getPackageName());
		// The expected file is the save directory plus the URL's decoded last path segment, so a
		// URL ending in /app.apk maps to app.apk there.
		String fileName = Uri.decode(DownloadPaths.getSavePath()
				+ File.separator
				+ Uri.decode(Uri.parse(item.getUrl()).getLastPathSegment()));
		File file = new File(fileName);
		boolean isExistFile = file.exists();
		final String fileUrl = item.getUrl();
		if (!TextUtils.isEmpty(fileUrl)) {
			if (!isExistTask && !isExistFile) {
				int offset = fileUrl.lastIndexOf(File.separator);
				// Everything after the last separator, e.g. app.apk, is recorded as the file name,
				// together with the same signature that the download request gets.
				String downloadFile = fileUrl.substring(offset + 1);
				StatsTracker
						.getInstance(this.adapter.context)
						.record(item.getPackageName(),
								downloadFile,
								0,
								SignUtil.sign(
										"sj",
										item.getAppKey(), item.getVersionCode()));
			}
		}
		// The download is requested every time, whether or not a task or file exists. The
		// adapter's context must be an Activity, or the cast throws ClassCastException.
		DownloadManager
				.getInstance(adapter.context)
				.requestDownload(
						(Activity) this.adapter.context,
						item.getUrl(),
						item.getIconUrl(),
						item.getName(),
						item.getPackageName(),
						SignUtil.sign("sj", item.getAppKey(),
								item.getVersionCode()));
	}
}
