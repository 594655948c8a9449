package com.welleto.market.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hands the broadcasts that the manifest registers to DownloadManager.handleAction; an added
 * package comes in the intent's data and goes on as extra "packagename".
 */
public class DownloadReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
		if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
			extras.putString("packagename", intent.getData().getSchemeSpecificPart());
		}
		DownloadManager.getInstance(context.getApplicationContext()).handleAction(intent.getAction(), extras);
	}
}
