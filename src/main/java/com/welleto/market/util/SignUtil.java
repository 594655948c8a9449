package com.welleto.market.util;

import android.content.Context;

import com.welleto.market.download.DownloadManager;
import com.welleto.market.download.DownloadTask;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The app's signatures.
 */
public class SignUtil {
	/** The MD5 of the three values joined, as 32 lower-case hex digits. */
	public static String sign(String first, String second, String third) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5")
					.digest((first + second + third).getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform has MD5.
			throw new IllegalStateException(e);
		}
	}

	/** The status of the package's download task in DownloadManager; -1 when it has none. */
	public static int checkStatus(String packageName, Context context) {
		for (DownloadTask task : DownloadManager.getInstance(context).getTaskList()) {
			if (packageName != null && packageName.equals(task.getPackageName())) {
				return task.getStatus();
			}
		}
		return -1;
	}
}
