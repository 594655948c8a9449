package com.welleto.market.download;

import android.content.DialogInterface;

/**
 * Cancel of the not-on-Wi-Fi dialog: closes it, nothing is downloaded.
 */
class CancelListener implements DialogInterface.OnClickListener {
	CancelListener(DownloadManager manager) {
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
