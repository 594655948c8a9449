/*
 * Holds the fields of one config row as DbHelper.loadAll reads them. There are no setters, and the
 * constructor is package-private, so only this package builds records. filePath holds the filename
 * column, which buildConfigValues fills with the full APK path. status uses DbHelper's codes 0 to
 * 4.
 */
package com.welleto.market.download;

/**
 * A config row: one stored download.
 */
public class DownloadRecord {
	private String url;
	private String filePath;
	private String iconUrl;
	private String appName;
	private String packageName;
	private String comboId;
	private int status;
	private long totalSize;

	DownloadRecord(String url, String filePath, String iconUrl, String appName,
			String packageName, String comboId, int status, long totalSize) {
		this.url = url;
		this.filePath = filePath;
		this.iconUrl = iconUrl;
		this.appName = appName;
		this.packageName = packageName;
		this.comboId = comboId;
		this.status = status;
		this.totalSize = totalSize;
	}

	public String getUrl() {
		return url;
	}

	public String getFilePath() {
		return filePath;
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

	public String getComboId() {
		return comboId;
	}

	public int getStatus() {
		return status;
	}

	public long getTotalSize() {
		return totalSize;
	}
}
