/*
 * Holds one offered update, with all eight values set once by the constructor in a fixed order and
 * read only through getters. Size, version name and version code stay strings exactly as given, so
 * callers show or compare them as text; InstallClickListener uses the url to find the update's
 * download task.
 */
package com.welleto.market.util;

/**
 * An update offered for an installed app.
 */
public class UpdateInfo {
	private String name;
	private String packageName;
	private String url;
	private String iconUrl;
	private String sizeText;
	private String versionName;
	private String versionCode;
	private String appKey;

	public UpdateInfo(String name, String packageName, String url, String iconUrl,
			String sizeText, String versionName, String versionCode, String appKey) {
		this.name = name;
		this.packageName = packageName;
		this.url = url;
		this.iconUrl = iconUrl;
		this.sizeText = sizeText;
		this.versionName = versionName;
		this.versionCode = versionCode;
		this.appKey = appKey;
	}

	public String getName() {
		return name;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getUrl() {
		return url;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getSizeText() {
		return sizeText;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getVersionCode() {
		return versionCode;
	}

	public String getAppKey() {
		return appKey;
	}
}
