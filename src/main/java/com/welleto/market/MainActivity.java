package com.welleto.market;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * 启动入口：礼包标签页（GameActivityV2）
 */
public class MainActivity extends TabActivity {

	private static MainActivity instance = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		com.welleto.market.util.DeviceInfo.init(getApplicationContext());
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("gift").setIndicator(getString(R.string.tab_gift))
				.setContent(new Intent(this, GameActivityV2.class)));
	}

	/**
	 * 退出程序
	 */
	public static void exitApp(Context context) {
		if (instance != null) {
			instance.finish();
			instance = null;
		}
	}
}
