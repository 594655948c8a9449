package com.welleto.market;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welleto.market.download.DownloadManager;

/**
 * 启动入口：内嵌礼包页（GameActivityV2）
 */
public class MainActivity extends ActivityGroup {

	private static MainActivity instance = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		com.welleto.market.util.DeviceInfo.init(getApplicationContext());
		DownloadManager.getInstance(getApplicationContext()).loadTasksFromDb();
		setContentView(getLocalActivityManager().startActivity("gift", new Intent(this, GameActivityV2.class))
				.getDecorView());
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
