/*
 * Handles an update row's install button by finding the download task whose url matches the
 * update's url and sending DownloadManager process action 1 with that task's id; when no task has
 * that url, the click does nothing.
 */
package com.welleto.market.util;

import android.os.Bundle;
import android.view.View;

import com.welleto.market.download.DownloadManager;
import com.welleto.market.download.DownloadTask;

/**
 * Installs the update's downloaded file: hands the install process action (1) for the update's
 * download task to DownloadManager.
 */
class InstallClickListener implements View.OnClickListener {
	final AppListAdapter adapter;
	final UpdateInfo item;

	InstallClickListener(AppListAdapter adapter, UpdateInfo item) {
		this.adapter = adapter;
		this.item = item;
	}

	public void onClick(View view) {
		DownloadManager manager = DownloadManager.getInstance(adapter.context);
		DownloadTask task = manager.findTaskByUrl(item.getUrl());
		if (task != null) {
			Bundle extras = new Bundle();
			extras.putInt("task_id", task.getId());
			extras.putInt("task_process", 1);
			manager.handleAction("com.welleto.action.download.process", extras);
		}
	}
}
