package com.welleto.market.download;

/**
 * Runs once no section of url is working or failed: checks the file and finishes the download.
 */
class StartDownloadTask implements Runnable {
	private final DownloadManager manager;
	private final String url;
	private final int size;

	StartDownloadTask(DownloadManager manager, String url, int size) {
		this.manager = manager;
		this.url = url;
		this.size = size;
	}

	public void run() {
		manager.finishDownload(url, size);
	}
}
