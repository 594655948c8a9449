package com.welleto.market.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Hands the download threads' messages to the DownloadManager on the main thread: 0 a task was
 * added, 1 a section started, 2 a section's progress, 3 a section ended, 4 the size of a file
 * (arg1) was fetched. obj is the url.
 */
class MessageHandler extends Handler {
	private final DownloadManager manager;

	MessageHandler(DownloadManager manager) {
		super(Looper.getMainLooper());
		this.manager = manager;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			manager.updateNotification();
			break;
		case SectionDownloader.MSG_START:
			manager.updateTaskTime((String) msg.obj);
			manager.updateNotification();
			break;
		case SectionDownloader.MSG_PROGRESS:
			manager.updateProgress((String) msg.obj);
			break;
		case SectionDownloader.MSG_END:
			manager.updateProgress((String) msg.obj);
			manager.updateNotification();
			// The size is not read again: finishDownload checks the file against its config row.
			manager.resumeOrRestart((String) msg.obj, 0);
			break;
		case 4:
			manager.onPackageSizeFetched((String) msg.obj, msg.arg1);
			break;
		}
	}
}
