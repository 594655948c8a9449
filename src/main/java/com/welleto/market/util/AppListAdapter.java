/*
 * Backs three kinds of list, chosen once by viewType in the constructor: download tasks (0), apps
 * with updates (1) and other installed apps (2). items is a raw List whose elements must match
 * that kind, because each row builder casts them to DownloadTask, UpdateInfo or PackageInfo. Each
 * builder reuses convertView through a holder kept in its tag and inflates a fresh row when there
 * is none. Buttons and menus are wired to listener classes that receive this adapter so they can
 * reach its context.
 */
package com.welleto.market.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welleto.market.R;
import com.welleto.market.c.ImageLoader;
import com.welleto.market.download.DownloadTask;

import java.text.DecimalFormat;
import java.util.List;

public class AppListAdapter extends BaseAdapter {
	/**
	 * Replaced through setItems. Nothing here calls notifyDataSetChanged, so the caller has to do
	 * that after swapping the list.
	 */
	private List items;
	private int viewType;
	/**
	 * Package-visible so listener classes such as UpdateClickListener can read it.
	 */
	Context context;
	private PackageManager packageManager;
	private ImageLoader imageLoader = null;
	private Drawable defaultIcon = null;

	public AppListAdapter(Context context, int viewType) {
		super();
		this.context = context;
		packageManager = context.getPackageManager();
		this.viewType = viewType;
		imageLoader = ImageLoader.getInstance(context);
		defaultIcon = context.getResources().getDrawable(R.drawable.icon_default);
	}

	public void setItems(List items) {
		this.items = items;
	}

	public int getCount() {
		return items == null ? 0 : items.size();
	}

	public Object getItem(int position) {
		return items == null ? null : items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	// 0: 下载中，1: 可更新，2: 其他应用
	public View getView(int position, View convertView, ViewGroup parent) {
		switch (viewType) {
		case 0:
			return getDownloadView(position, convertView);
		case 1:
			return getUpdateView(position, convertView);
		case 2:
			return getOtherAppView(position, convertView);
		}
		// Any other viewType gives a null row.
		return null;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// A null observer is ignored instead of being passed to the superclass.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}

	private View getDownloadView(int position, View convertView) {
		// A missing or empty list, a null element or a failed inflate all give a null row.
		if (items == null || items.size() == 0) {
			return null;
		}
		DownloadTask task = (DownloadTask) items.get(position);
		if (task == null) {
			return null;
		}
		DownloadViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.downloading_item, null);
			if (convertView == null) {
				return null;
			}
			holder = new DownloadViewHolder();
			holder.name = (TextView) convertView
					.findViewById(R.id.download_name);
			holder.status = (TextView) convertView
					.findViewById(R.id.download_status);
			holder.logo = (ImageView) convertView
					.findViewById(R.id.download_logo);
			holder.pauseButton = (Button) convertView
					.findViewById(R.id.download_pause);
			holder.progressBar = (ProgressBar) convertView
					.findViewById(R.id.download_progressbar);
			holder.progressText = (TextView) convertView
					.findViewById(R.id.download_progress);
			holder.sizeText = (TextView) convertView
					.findViewById(R.id.download_size);
			convertView.setTag(holder);
		} else {
			holder = (DownloadViewHolder) convertView.getTag();
			// A recycled view without a holder tag is dropped, and a new row is inflated with the
			// same steps as the null branch.
			if (holder == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.downloading_item, null);
				if (convertView == null) {
					return null;
				}
				holder = new DownloadViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.download_name);
				holder.status = (TextView) convertView
						.findViewById(R.id.download_status);
				holder.logo = (ImageView) convertView
						.findViewById(R.id.download_logo);
				holder.pauseButton = (Button) convertView
						.findViewById(R.id.download_pause);
				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.download_progressbar);
				holder.progressText = (TextView) convertView
						.findViewById(R.id.download_progress);
				holder.sizeText = (TextView) convertView
						.findViewById(R.id.download_size);
				convertView.setTag(holder);
			}
		}

		// The holder records the position it now shows, and the task is given this row's progress
		// bar, progress text and status view.
		holder.position = position;
		task.bindProgress(holder.progressBar, holder.progressText);
		task.bindStatus(holder.status);
		holder.name.setText(task.getAppName());
		// Status 1 uses the task's own status text when it has one. Every other status uses the
		// fixed text from getDownloadStatusText.
		if (task.getStatus() != 1) {
			holder.status.setText(getDownloadStatusText(task.getStatus()));
		} else {
			holder.status.setText(task.getStatusText() == null ? getDownloadStatusText(task.getStatus()) : task.getStatusText());
		}
		DecimalFormat format = new DecimalFormat("#.0");
		// Above 1 MiB the size is shown in megabytes with one decimal, so 5,767,168 bytes gives
		// 5.5M. Otherwise it is whole kilobytes by integer division, so 1,536 bytes gives 1K and
		// exactly 1,048,576 bytes gives 1024K.
		if (task.getTotalSize() > 1024 * 1024) {
			holder.sizeText.setText(format.format((double)task.getTotalSize()/(1024*1024)) + "M");
		} else {
			holder.sizeText.setText((task.getTotalSize() / 1024) + "K");
		}
		if (task.getTotalSize() == 0) {
			holder.progressText.setText("0%");
			holder.progressBar.setProgress(0);
			holder.progressBar.setSecondaryProgress(0);
		} else {
			// Percent done, e.g. 300 of 1,200 bytes gives 25. A result outside 0 to 100 leaves the
			// bar and the text unchanged.
			int progress = (int) (((task.getDownloadedSize()) * 100) / task
					.getTotalSize());
			if (progress == 0) {
				holder.progressBar.setSecondaryProgress(0);
			}
			if (progress <= 100 && progress >= 0) {
				holder.progressBar.setProgress(progress);
				holder.progressText.setText(progress + "%");
			}
		}
		if (!TextUtils.isEmpty(task.getIconUrl())) {
			try {
				// The default icon goes in first, so a recycled row shows it until the loader
				// replaces it. This only happens when the task has an icon URL.
				holder.logo.setImageDrawable(defaultIcon);
				imageLoader.display(task.getIconUrl(), holder.logo, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		final int id = task.getId();

		// Button text by status: 0 and 1 give pause, 2 and 4 give continue, and 3 gives install
		// and forces the bar and text to 100%. Any other value leaves the text as it was.
		switch (task.getStatus()) {
		case 0:
		case 1:
			holder.pauseButton.setText(context.getResources().getString(
					R.string.download_pause));
			break;
		case 2:
			holder.pauseButton.setText(context.getResources().getString(
					R.string.download_continue));
			break;
		case 3:

			holder.pauseButton.setText(context.getResources().getString(
					R.string.dm_install));
			
			holder.progressBar.setProgress(100);
			holder.progressText.setText("100%");
			
			break;
		case 4:
			holder.pauseButton.setText(context.getResources().getString(
					R.string.download_continue));
			break;
		}

		// Statuses 0, 2, 3 and 4 get a context menu for this task id. Status 1 and any other value
		// clear it, so a recycled row does not keep an old menu.
		if (task.getStatus() == 3
				|| task.getStatus() == 4
				|| task.getStatus() == 2
				|| task.getStatus() == 0) {
			convertView.setOnCreateContextMenuListener(new DownloadContextMenuListener(
					this, id));
		} else {
			convertView.setOnCreateContextMenuListener(null);
		}

		return convertView;
	}

	/**
	 * Maps status codes to text: 1 is starting, 2 failed, 3 finished and 4 paused. Anything else,
	 * 0 included, is waiting.
	 */
	private String getDownloadStatusText(int status) {
		String statusText = "";
		switch (status) {
		case 2:
			statusText = context.getResources().getString(
					R.string.download_fail_download);
			break;
		case 3:
			statusText = context.getResources().getString(
					R.string.download_finish_download);
			break;
		case 4:
			statusText = context.getResources().getString(
					R.string.download_has_paused);
			break;
		case 1:
			statusText = context.getResources().getString(
					R.string.download_begin_download);
			break;
		default:
			statusText = context.getResources().getString(
					R.string.download_waiting);
			break;
		}
		return statusText;
	}

	private View getUpdateView(int position, View convertView) {
		if (items == null || items.size() == 0) {
			return null;
		}
		UpdateInfo updateInfo = (UpdateInfo) items.get(position);
		if (updateInfo == null) {
			return null;
		}

		UpdateViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.update_item, null);
			if (convertView == null) {
				return null;
			}
			holder = new UpdateViewHolder();
			holder.logo = (ImageView) convertView
					.findViewById(R.id.update_app_logo);
			holder.name = (TextView) convertView
					.findViewById(R.id.update_app_name);
			holder.size = (TextView) convertView
					.findViewById(R.id.update_app_size);
			holder.updateLayout = convertView
					.findViewById(R.id.update_app_update_view);
			holder.updateButton = (Button) convertView
					.findViewById(R.id.update_app_update);
			holder.version = (TextView) convertView
					.findViewById(R.id.update_app_version);
			convertView.setTag(holder);
		} else {
			holder = (UpdateViewHolder) convertView.getTag();
			if (holder == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.update_item, null);
				if (convertView == null) {
					return null;
				}
				holder = new UpdateViewHolder();
				holder.logo = (ImageView) convertView
						.findViewById(R.id.update_app_logo);
				holder.name = (TextView) convertView
						.findViewById(R.id.update_app_name);
				holder.size = (TextView) convertView
						.findViewById(R.id.update_app_size);
				holder.updateLayout = convertView
						.findViewById(R.id.update_app_update_view);
				holder.updateButton = (Button) convertView
						.findViewById(R.id.update_app_update);
				holder.version = (TextView) convertView
						.findViewById(R.id.update_app_version);
				convertView.setTag(holder);
			}
		}

		// All binding runs inside one try. An exception is printed, and the view is returned with
		// whatever was set before it.
		try {
			holder.logo.setImageDrawable(defaultIcon);
			imageLoader.display(updateInfo.getIconUrl(), holder.logo, false);
			holder.name.setText(updateInfo.getName());
			holder.size.setText(updateInfo.getSizeText());
			holder.version.setText(context.getResources()
					.getString(R.string.version)
					+ ":"
					+ updateInfo.getVersionName());
			// The checkStatus result drives the button. A 1 shows the starting text, disables the
			// row and removes the click handler. A 3 offers install, and any other value offers
			// update.
			int downloadStatus = SignUtil.checkStatus(updateInfo.getPackageName(), context);

			if (downloadStatus == 1) {
				holder.updateButton
						.setText(R.string.download_begin_download);
				holder.updateLayout.setEnabled(false);
				holder.updateButton.setOnClickListener(null);
			} else if (downloadStatus == 3) {
				holder.updateButton.setText(R.string.dm_install);
				holder.updateLayout.setEnabled(true);
				holder.updateButton.setOnClickListener(new InstallClickListener(this, updateInfo));
			} else {
				holder.updateLayout.setEnabled(true);
				holder.updateButton.setText(R.string.update_update);
				holder.updateButton.setOnClickListener(new UpdateClickListener(this, updateInfo));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	private View getOtherAppView(int position, View convertView) {
		if (items == null || items.size() == 0) {
			return null;
		}
		PackageInfo packageInfo = (PackageInfo) items.get(position);
		if (packageInfo == null) {
			return null;
		}
		OtherAppViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.other_app_item, null);
			if (convertView == null) {
				return null;
			}
			holder = new OtherAppViewHolder();
			holder.name = (TextView) convertView
					.findViewById(R.id.other_app_name);
			holder.version = (TextView) convertView
					.findViewById(R.id.other_app_version);
			holder.logo = (ImageView) convertView
					.findViewById(R.id.other_app_logo);
			holder.uninstallView = convertView
					.findViewById(R.id.other_app_uninstall);
			holder.uninstallButton = (Button) convertView
					.findViewById(R.id.other_app_uninstall2);
			convertView.setTag(holder);
		} else {
			holder = (OtherAppViewHolder) convertView.getTag();
			if (holder == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.other_app_item, null);
				if (convertView == null) {
					return null;
				}
				holder = new OtherAppViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.other_app_name);
				holder.version = (TextView) convertView
						.findViewById(R.id.other_app_version);
				holder.logo = (ImageView) convertView
						.findViewById(R.id.other_app_logo);
				holder.uninstallView = convertView
						.findViewById(R.id.other_app_uninstall);
				holder.uninstallButton = (Button) convertView
						.findViewById(R.id.other_app_uninstall2);
				convertView.setTag(holder);
			}
		}

		// Label, icon and version are loaded from the PackageInfo through the PackageManager on
		// every bind.
		holder.name.setText((packageInfo.applicationInfo.loadLabel(packageManager)));

		holder.logo.setImageDrawable(packageInfo.applicationInfo.loadIcon(packageManager));

		String version = context.getResources().getString(R.string.version);
		holder.version.setText(version + ":" + packageInfo.versionName);

		// A new listener is set on each bind, so a recycled row uninstalls the package it now
		// shows.
		holder.uninstallButton.setOnClickListener(new UninstallClickListener(this, packageInfo));

		return convertView;
	}
}
