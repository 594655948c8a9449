/*
 * Carries the arguments of one download through the not-on-Wi-Fi dialog. The constructor keeps
 * them, and a click passes them unchanged to DownloadManager.checkAndStart.
 */
package com.welleto.market.download;

import android.content.Context;
import android.content.DialogInterface;

/**
 * OK of the not-on-Wi-Fi dialog: starts the download.
 */
class ConfirmListener implements DialogInterface.OnClickListener {
	private final DownloadManager manager;
	private final Context context;
	private final String apkUrl;
	private final String iconUrl;
	private final String appName;
	private final String packageName;
	private final String combId;

	ConfirmListener(DownloadManager manager, Context context, String apkUrl, String iconUrl,
			String appName, String packageName, String combId) {
		this.manager = manager;
		this.context = context;
		this.apkUrl = apkUrl;
		this.iconUrl = iconUrl;
		this.appName = appName;
		this.packageName = packageName;
		this.combId = combId;
	}

	/**
	 * which is not read, so any button this listener is set on starts the download.
	 */
	public void onClick(DialogInterface dialog, int which) {
		manager.checkAndStart(context, apkUrl, iconUrl, appName, packageName, combId);
	}
}
