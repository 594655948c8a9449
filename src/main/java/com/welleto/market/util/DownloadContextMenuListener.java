package com.welleto.market.util;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.welleto.market.R;
import com.welleto.market.download.DownloadManager;
import com.welleto.market.download.DownloadTask;

/**
 * Context menu of a download row: the actions its task's status allows. Each item's id is the
 * process action (0 pause, 1 install, 2 delete, 3 continue) handed to DownloadManager.
 */
class DownloadContextMenuListener implements View.OnCreateContextMenuListener,
		MenuItem.OnMenuItemClickListener {
	final AppListAdapter adapter;
	final int taskId;

	DownloadContextMenuListener(AppListAdapter adapter, int taskId) {
		this.adapter = adapter;
		this.taskId = taskId;
	}

	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		DownloadTask task = DownloadManager.getInstance(adapter.context).findTaskById(taskId);
		if (task == null) {
			return;
		}
		menu.setHeaderTitle(task.getAppName());
		// Waiting or downloading: pause. Failed or paused: continue. Finished: install.
		switch (task.getStatus()) {
		case 0:
		case 1:
			menu.add(0, 0, 0, R.string.download_pause).setOnMenuItemClickListener(this);
			break;
		case 2:
		case 4:
			menu.add(0, 3, 0, R.string.download_continue).setOnMenuItemClickListener(this);
			break;
		case 3:
			menu.add(0, 1, 0, R.string.dm_install).setOnMenuItemClickListener(this);
			break;
		}
		menu.add(0, 2, 0, R.string.list_delete).setOnMenuItemClickListener(this);
	}

	public boolean onMenuItemClick(MenuItem item) {
		Bundle extras = new Bundle();
		extras.putInt("task_id", taskId);
		extras.putInt("task_process", item.getItemId());
		DownloadManager.getInstance(adapter.context).handleAction(
				"com.welleto.action.download.process", extras);
		adapter.notifyDataSetChanged();
		return true;
	}
}
