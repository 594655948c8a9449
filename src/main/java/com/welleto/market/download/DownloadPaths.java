package com.welleto.market.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.Locale;

/**
 * Where downloaded APKs are kept, and the checks made on them.
 */
public class DownloadPaths {

	/**
	 * The folder of the downloaded APKs on external storage; made when missing.
	 */
	public static String getSavePath() {
		File dir = new File(Environment.getExternalStorageDirectory(), "welleto/download");
		dir.mkdirs();
		return dir.getPath();
	}

	/**
	 * The file is whole: its length equals the totalsize of its config row.
	 */
	public static boolean isFileComplete(Context context, String path) {
		long totalSize = 0;
		Cursor cursor = DbHelper.getInstance(context).query("config", new String[] { "totalsize" }, "filename=?", new String[] { path }, null, null, null);
		if (cursor.moveToNext()) totalSize = cursor.getLong(0);
		cursor.close();
		File file = new File(path);
		return totalSize > 0 && file.exists() && file.length() == totalSize;
	}

	/**
	 * Makes the downloaded file readable to the system installer and, if install, hands it to
	 * the installer.
	 */
	public static void updateApkFile(Context context, String path, boolean install) {
		File file = new File(path);
		file.setReadable(true, false);
		if (install) {
			String appName = null;
			Cursor cursor = DbHelper.getInstance(context).query("config", new String[] { "appname" }, "filename=?", new String[] { path }, null, null, null);
			if (cursor.moveToNext()) appName = cursor.getString(0);
			cursor.close();
			new ApkInstaller().install(context, file, appName);
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isChinese() {
		return "zh".equals(Locale.getDefault().getLanguage());
	}

	public static boolean hasEnoughSpace(String dir, long bytes) {
		return new StatFs(dir).getAvailableBytes() >= bytes;
	}

	/**
	 * Deletes the downloaded APKs of the package.
	 */
	public static void deleteApkByPackage(Context context, String packageName) {
		Cursor cursor = DbHelper.getInstance(context).query("config", new String[] { "filename" }, "packagename=?", new String[] { packageName }, null, null, null);
		while (cursor.moveToNext()) {
			new File(cursor.getString(0)).delete();
		}
		cursor.close();
	}

	/**
	 * The values of a new config row; fileName is the full path of the file, dirPath its folder.
	 */
	public static ContentValues buildConfigValues(Context context, String appName, String fileName,
			String dirPath, String packageName, String combId, String apkUrl, String iconUrl,
			long totalSize, long lastNetType, int status) {
		ContentValues values = new ContentValues();
		values.put("appname", appName);
		values.put("filename", fileName);
		values.put("filepath", dirPath);
		values.put("packagename", packageName);
		values.put("combid", combId);
		values.put("apkurl", apkUrl);
		values.put("iconurl", iconUrl);
		values.put("totalsize", totalSize);
		values.put("lastnettype", lastNetType);
		values.put("status", status);
		return values;
	}
}
