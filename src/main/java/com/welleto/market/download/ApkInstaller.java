package com.welleto.market.download;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.welleto.market.util.AppLogger;

import java.io.File;

/**
 * Hands downloaded APKs to the system installer and records the installs that it reports.
 */
public class ApkInstaller {

	public void install(Context context, File file, String appName) {
		AppLogger.info("ApkInstaller", "install " + appName + " : " + file);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Records that the package was installed, with the time.
	 */
	public void reportInstalled(Context context, String packageName) {
		SharedPreferences prefs = context.getSharedPreferences("installed", Context.MODE_PRIVATE);
		prefs.edit().putLong(packageName, System.currentTimeMillis()).apply();
	}
}
