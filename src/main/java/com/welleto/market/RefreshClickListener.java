/*
 * A click on any view makes the given GameActivityV2 request its gift list again.
 */
package com.welleto.market;

import android.view.View;

/**
 * 刷新按钮：重新请求礼包列表
 */
public class RefreshClickListener implements View.OnClickListener {

	private GameActivityV2 activity;

	public RefreshClickListener(GameActivityV2 activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.requestGiftList();
	}
}
