package com.welleto.market.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * This device's values for the API requests, each read from Android when asked. MainActivity
 * hands it the app's context at the start (init); getInstance then gives the one instance.
 */
public class DeviceInfo {
	private static DeviceInfo instance;

	private final Context context;

	private DeviceInfo(Context context) {
		this.context = context.getApplicationContext();
	}

	public static void init(Context context) {
		instance = new DeviceInfo(context);
	}

	public static DeviceInfo getInstance() {
		return instance;
	}

	/** The device's Android id. */
	public String getUid() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** The device's serial number ("unknown" where the system keeps it back). */
	public String getCkid() {
		return Build.SERIAL;
	}

	/** A large or extra-large screen counts as a pad. */
	public boolean isPad() {
		int size = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	/** The operating system's name as the system reports it. */
	public String getOs() {
		return System.getProperty("os.name");
	}

	/** Width and height in pixels, e.g. "480x800". */
	public String getScreenResolution() {
		return context.getResources().getDisplayMetrics().widthPixels + "x"
				+ context.getResources().getDisplayMetrics().heightPixels;
	}

	/** Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2). */
	public int getOrientation() {
		return context.getResources().getConfiguration().orientation;
	}

	/** The active network's ConnectivityManager type (TYPE_MOBILE 0, TYPE_WIFI 1, ...), or "" when offline. */
	public String getNetType() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info == null ? "" : String.valueOf(info.getType());
	}

	public String getAppPackage() {
		return context.getPackageName();
	}

	public String getAppVersion() {
		return getPackageInfo().versionName;
	}

	public String getCountryCode() {
		return context.getResources().getConfiguration().locale.getCountry();
	}

	public String getLanguage() {
		return context.getResources().getConfiguration().locale.getLanguage();
	}

	/** The SDK's release name: "REL" for a release build, else its code name. */
	public String getSdkName() {
		return Build.VERSION.CODENAME;
	}

	/** The Wi-Fi MAC address as the system gives it. */
	public String getMac() {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return wm.getConnectionInfo().getMacAddress();
	}

	/** The name of the mobile network's operator ("" without one). */
	public String getIsp() {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getNetworkOperatorName();
	}

	/** Screen density in dots per inch. */
	public int getDensity() {
		return context.getResources().getDisplayMetrics().densityDpi;
	}

	/** The app's version code. */
	public String getAmv() {
		return String.valueOf(getPackageInfo().versionCode);
	}

	/** The system's API level. */
	public int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	private PackageInfo getPackageInfo() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package is always installed.
			throw new IllegalStateException(e);
		}
	}
}
