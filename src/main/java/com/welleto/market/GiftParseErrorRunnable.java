/*
 * Shows the string gift_parse_error as a short toast on the given activity each time it runs.
 */
package com.welleto.market;

import android.widget.Toast;

/**
 * 礼包数据无法解析时提示用户
 */
public class GiftParseErrorRunnable implements Runnable {

	private GameActivityV2 activity;

	public GiftParseErrorRunnable(GameActivityV2 activity) {
		this.activity = activity;
	}

	public void run() {
		Toast.makeText(activity, R.string.gift_parse_error, Toast.LENGTH_SHORT).show();
	}
}
