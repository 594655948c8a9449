/*
 * A LinearLayout header, built from XML through its two-argument constructor, that calls back into
 * the GameActivityV2 set on it. setGameActivityV2 must run before onGetCodeSuccess, which calls
 * methods on that activity.
 */
package com.welleto.market.gift.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welleto.market.GameActivityV2;
import com.welleto.market.R;

/**
 * 礼包列表头部：显示我的礼包激活码数量
 */
public class GiftHeaderViewV2 extends LinearLayout {
	private GameActivityV2 gameActivityV2;

	public GiftHeaderViewV2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGameActivityV2(GameActivityV2 activity) {
		gameActivityV2 = activity;
	}

	/**
	 * 领取成功：重新请求我的礼包数量和礼包列表（剩余数量已变）
	 */
	public void onGetCodeSuccess() {
		gameActivityV2.requestMyGiftCount();
		gameActivityV2.requestGiftList();
	}

	/**
	 * codes becomes the format argument of gift_my_codes. The layout must contain the view
	 * gift_my_codes.
	 */
	public void showCodes(String codes) {
		((TextView) findViewById(R.id.gift_my_codes)).setText(getContext().getString(R.string.gift_my_codes, codes));
	}
}
