/*
 * Handles an installed app's uninstall button: it starts an ACTION_DELETE intent whose data is the
 * package: uri of the row's package, through the adapter's context, and the system shows its
 * uninstall prompt.
 */
package com.welleto.market.util;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;

/**
 * Asks the system to uninstall the row's package.
 */
class UninstallClickListener implements View.OnClickListener {
	final AppListAdapter adapter;
	final PackageInfo packageInfo;

	UninstallClickListener(AppListAdapter adapter, PackageInfo packageInfo) {
		this.adapter = adapter;
		this.packageInfo = packageInfo;
	}

	public void onClick(View view) {
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:"
				+ packageInfo.packageName));
		adapter.context.startActivity(intent);
	}
}
