/*
 * Shows a gift list under a header view, and gives two presses of the back key within five seconds
 * an exit action. Creation starts a list request and a my-gift count request. Those two and
 * requestGameGifts all pass this activity as their RequestCallback, so every reply comes to
 * onPostExecute. That method picks a path by the type of the "data" value: an array fills the
 * adapter, and an object with "code" or "codes" updates the header. onResume records an analytics
 * event each time the activity comes to the front.
 */
package com.welleto.market;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.analytics.agent.EventAgent;
import com.welleto.market.gift.widget.GiftHeaderViewV2;
import com.welleto.market.util.DateUtil;
import com.welleto.market.util.GiftInfo;
import com.welleto.market.util.GiftListAdapter;
import com.welleto.market.util.HttpRequester;
import com.welleto.market.util.LogUtil;
import com.welleto.market.util.RequestCallback;
import com.welleto.market.util.UserManager;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameActivityV2 extends Activity implements RequestCallback {

	private static String logTag = "GameActivityV2";
	private ListView giftListView = null;
	private GiftHeaderViewV2 giftHeaderView;
	private GiftListAdapter adapter = null;
	/**
	 * Paging window sent as query parameters with each list request: 10 items starting at offset
	 * 0.
	 */
	private int offset = 0;
	private int limit = 10;
	/**
	 * Double-back exit state: exitArmed becomes 1 after a first press, and lastBackPressTime
	 * records when that press happened.
	 */
	private int exitArmed = 0;
	private long lastBackPressTime = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_gift);
		initViews();

	}

	private void initViews() {
		giftListView = (ListView) findViewById(R.id.gift_list);
		// The header gets a reference to this activity before it is added to the list.
		giftHeaderView = (GiftHeaderViewV2) View.inflate(this, R.layout.gift_header_v2, null);
		giftHeaderView.setGameActivityV2(this);
		// The header is added before setAdapter because older ListView versions accept header
		// views only before an adapter is set.
		giftListView.addHeaderView(giftHeaderView);

		adapter = new GiftListAdapter(this);
		giftListView.setAdapter(adapter);

		// The replies to both requests come back through onPostExecute.
		requestGiftList();
		requestMyGiftCount();

		((ImageButton) findViewById(R.id.refresh)).setOnClickListener(new RefreshClickListener(this));
	}

	/**
	 * 请求礼包信息列表数据
	 */
	public void requestGiftList() {
		String mUrl = "http://assist.appstore.example/shop/gift/listv2/?offset=" + offset + "&limit=" + limit
				+ "&isnative=1";
		HttpRequester.getInstance(this).request(mUrl, this);
	}

	/**
	 * 显示礼包信息列表数据
	 */
	public void showAdapter() {
		// The same adapter object is kept, so attaching it again brings back whatever data it
		// already holds.
		giftListView.setAdapter(adapter);
	}

	/**
	 * 清除礼包信息列表数据
	 */
	public void clearAdapter() {
		giftListView.setAdapter(null);
	}

	/**
	 * 请求礼包信息
	 * 
	 * @param gameId
	 */
	public void requestGameGifts(String gameId) {
		String mUrl = "http://assist.appstore.example/shop/gift/getv2/?gameId=" + gameId + "&user="
				+ UserManager.getInstance().getUser();
		HttpRequester.getInstance(this).request(mUrl, this);
	}

	/**
	 * 请求我的礼包数量
	 */
	public void requestMyGiftCount() {
		String mUrl = "http://assist.appstore.example/shop/mygift/countv2/?user="
				+ UserManager.getInstance().getUser();
		HttpRequester.getInstance(this).request(mUrl, this);
	}

	@Override
	public void onError(String result) {

		// The raw result string is passed to HttpRequester to build the message shown to the user.
		Toast.makeText(GameActivityV2.this, HttpRequester.getErrorMessage(GameActivityV2.this, result), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onTimeout(String timeout) {

	}

	@Override
	public void onPostExecute(String result) {
		LogUtil.d("onPostExecute", result);

		JSONObject json;
		try {
			json = new JSONObject(result);
			// A reply with no "data" key is dropped without any message.
			if (null == json || !json.has("data")) {
				return;
			}
			Object dataObj = json.get("data");

			// The type of "data" decides the path: an array is treated as a page of gifts, and an
			// object as a code reply.
			if (null != dataObj && dataObj instanceof JSONArray) {
				JSONArray gameArray = (JSONArray) dataObj;
				// An empty array leaves the adapter's current data unchanged.
				if (null != gameArray && gameArray.length() > 0) {
					int len = gameArray.length();
					List<GiftInfo> list = new ArrayList<GiftInfo>();
					for (int i = 0; i < len; i++) {
						GiftInfo myGift = new GiftInfo();
						myGift.id = ((JSONObject) gameArray.get(i)).getString("id");
						myGift.title = ((JSONObject) gameArray.get(i)).getString("title");
						myGift.codeDesc = ((JSONObject) gameArray.get(i)).getString("code_desc");
						myGift.codeTotal = ((JSONObject) gameArray.get(i)).getString("code_total");
						// Android's getString returns a JSON null as the text "null", so that
						// text, null and an empty string all count as 0.
						if (null == myGift.codeTotal || myGift.codeTotal.equals("null") || myGift.codeTotal.equals("")) {
							myGift.codeTotal = "0";
						}
						myGift.codeTaken = ((JSONObject) gameArray.get(i)).getString("code_taken");
						if (null == myGift.codeTaken || myGift.codeTaken.equals("null") || myGift.codeTaken.equals("")) {
							myGift.codeTaken = "0";
						}
						// Remaining codes are total minus taken, for example "100" and "37" give
						// "63".
						myGift.codeRemain = String
								.valueOf(Integer.valueOf(myGift.codeTotal).intValue() - Integer.valueOf(myGift.codeTaken).intValue());
						myGift.endTime = ((JSONObject) gameArray.get(i)).getString("codeEndTime");
						if (null == myGift.endTime || myGift.endTime.equals("null") || myGift.endTime.equals("")) {
							myGift.endTime = "--";
						} else {
							// The end time arrives in seconds and is multiplied by 1000 to get
							// milliseconds before formatting.
							myGift.endTime = DateUtil.formatTime(Long.valueOf(myGift.endTime) * 1000);
						}
						myGift.bannerUrl = ((JSONObject) gameArray.get(i)).getString("banner");
						if (null != myGift.bannerUrl && myGift.bannerUrl.length() > 0) {
							// Only the last path segment is percent-encoded, for example ".../a
							// b.png" becomes ".../a%20b.png", because URLEncoder writes spaces as
							// "+".
							String iconFileName = myGift.bannerUrl.substring(myGift.bannerUrl.lastIndexOf(File.separator) + 1);
							myGift.bannerUrl = myGift.bannerUrl.replace(iconFileName, "");
							myGift.bannerUrl += URLEncoder.encode(iconFileName).replace("+", "%20");
						}
						myGift.iconUrl = ((JSONObject) gameArray.get(i)).getString("iconUrl");
						if (null != myGift.iconUrl && myGift.iconUrl.length() > 0) {
							String iconFileName = myGift.iconUrl.substring(myGift.iconUrl.lastIndexOf(File.separator) + 1);
							myGift.iconUrl = myGift.iconUrl.replace(iconFileName, "");
							myGift.iconUrl += URLEncoder.encode(iconFileName).replace("+", "%20");
						}
						list.add(myGift);
					}
					// The whole parsed page is handed to the adapter in one setData call.
					adapter.setData(list);
				}
			} else if (null != dataObj && dataObj instanceof JSONObject) {
				JSONObject giftObj = (JSONObject) dataObj;
				// A "code" key means a code was claimed successfully; a "codes" key carries codes
				// for the header to display.
				if (giftObj.has("code")) {
					giftHeaderView.onGetCodeSuccess();
					Toast.makeText(this.getApplicationContext(), getString(R.string.gift_get_code_success),
							Toast.LENGTH_SHORT).show();
				} else if (giftObj.has("codes")) {
					giftHeaderView.showCodes(giftObj.getString("codes"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			// A list element that is not a JSON object ends parsing and posts an error runnable to
			// the UI thread.
			runOnUiThread(new GiftParseErrorRunnable(this));
		}
	}

	/**
	 * 五秒内连按两次返回键退出
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A first press, or a press more than 5000 ms after the last, only shows a toast and
			// re-arms. A press 3000 ms later exits. A press exactly 5000 ms later matches neither
			// branch and goes to the default back handling.
			if (exitArmed == 0 || System.currentTimeMillis() - lastBackPressTime > 5000) {
				Toast.makeText(this.getApplicationContext(), R.string.exit_toast, Toast.LENGTH_SHORT).show();
				exitArmed = 1;
				lastBackPressTime = System.currentTimeMillis();
				return true;
			} else if (exitArmed == 1 && System.currentTimeMillis() - lastBackPressTime < 5000) {
				// After exitApp returns, the key event still goes on to super.onKeyDown.
				MainActivity.exitApp(getApplicationContext());
			}
		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	protected void onResume() {
		super.onResume();
		EventAgent.onEvent(this, "tab_gift", "tab_gift");
		LogUtil.i(logTag, "record event tab_gift");
	}
}
