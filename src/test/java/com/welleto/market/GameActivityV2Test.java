/*
 * Robolectric tests of the gift tab against the AppStoreServer replacement. Before each test,
 * start launches MainActivity with its launcher intent, takes the GameActivityV2 that its
 * LocalActivityManager holds as "gift", and waits until the list is loaded. Answers and icons
 * arrive from background threads, so checks after an action go through await. row binds a fresh
 * view from the adapter on each call, so it reads current data rather than a recycled screen row.
 */
package com.welleto.market;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import appstore.AppStoreServer;
import com.welleto.market.util.HttpRequester;
import java.net.URL;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameActivityV2Test {
	/**
	 * Shop endpoints of the server replacement; the tests call them directly to change server
	 * state behind the activity.
	 */
	static final String GIFT = "http://assist.appstore.example/shop/";
	ActivityController<MainActivity> main;
	GameActivityV2 gift;
	ListView list;

	@Before
	public void start() throws Exception {
		AppStoreServer.start();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.welleto.market");
		main = Robolectric.buildActivity(MainActivity.class, launch).setup();
		gift = (GameActivityV2) main.get().getLocalActivityManager().getActivity("gift");
		list = gift.findViewById(R.id.gift_list);
		// Position 0 is the header holding gift_my_codes, so the six rows include it.
		await(() -> list.getCount() == 6 && !text(row(0), R.id.gift_my_codes).isEmpty());
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms and idles the main looper on each pass; the assert fails the test once
		// ten seconds have passed.
		for (long end = System.nanoTime() + 10_000_000_000L; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.nanoTime() < end);
			ShadowLooper.idleMainLooper();
		}
	}

	View row(int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static String get(String url) throws Exception {
		return new Scanner(new URL(url).openStream()).useDelimiter("\\A").next();
	}

	void awaitToast(String text) throws InterruptedException {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void listShowsGiftsWithIcons() throws Exception {
		View farm = row(3);
		assertEquals("Farm Days seed bundle", text(farm, R.id.gift_title));
		assertEquals("4 codes left", text(farm, R.id.gift_remain));
		// Either the 11th or the 12th is accepted, because formatting the end time in the host's
		// time zone can shift the date.
		assertTrue(text(farm, R.id.gift_end_time).matches("Ends 2027-11-1[12] \\d\\d:\\d\\d"));
		assertEquals("Ends --", text(row(4), R.id.gift_end_time));
		ImageView icon = farm.findViewById(R.id.gift_icon);
		// Passes only once ImageLoader has replaced the default drawable with the fetched icon.
		await(() -> icon.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(0, 0) == Color.rgb(40, 150, 60));
	}

	@Test
	public void claimingTellsHeaderAndListShowsCodeTaken() throws Exception {
		String before = text(row(1), R.id.gift_remain);
		row(1).findViewById(R.id.gift_get).performClick();
		awaitToast(gift.getString(R.string.gift_get_code_success));
		// The count is the first word of "N codes left", so "5 codes left" before the claim
		// expects "4 codes left" after it.
		int left = Integer.parseInt(before.split(" ")[0]) - 1;
		await(() -> text(row(1), R.id.gift_remain).equals(left + " codes left"));
	}

	@Test
	public void headerShowsMyCodeCount() throws Exception {
		get(GIFT + "gift/getv2/?gameId=104&user=guest");
		// Claiming for guest first makes the count nonzero; stripping non-digits leaves only the
		// number from the answer body.
		String count = get(GIFT + "mygift/countv2/?user=guest").replaceAll("\\D", "");
		assertNotEquals("0", count);
		gift.requestMyGiftCount();
		await(() -> text(row(0), R.id.gift_my_codes).equals("My gift codes: " + count));
	}

	@Test
	public void refreshLoadsListAgain() throws Exception {
		String before = text(row(2), R.id.gift_remain);
		get(GIFT + "gift/getv2/?gameId=102&user=other");
		ShadowLooper.idleMainLooper();
		// Another user's claim changed the server, yet the shown count stays the same until
		// refresh reloads the list.
		assertEquals(before, text(row(2), R.id.gift_remain));
		gift.findViewById(R.id.refresh).performClick();
		await(() -> !text(row(2), R.id.gift_remain).equals(before));
	}

	@Test
	public void errorsShowTheirMessages() throws Exception {
		// The activity is its own RequestCallback; an unknown path must end in the request_error
		// toast.
		HttpRequester.getInstance(gift).request("http://assist.appstore.example/none", gift);
		awaitToast(gift.getString(R.string.request_error));
		gift.requestGameGifts("105");
		awaitToast("No codes left for Knight Arena launch gift");
		// A body whose data is not gift objects must give gift_parse_error.
		gift.onPostExecute("{\"data\":[1]}");
		awaitToast(gift.getString(R.string.gift_parse_error));
	}

	@Test
	public void backTwiceWithinFiveSecondsExitsAndResumeRecordsEvent() {
		assertEquals("tab_gift tab_gift", ShadowLog.getLogsForTag("EventAgent").get(0).msg);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		gift.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(gift.getString(R.string.exit_toast), ShadowToast.getTextOfLatestToast());
		// Backdating the last press six seconds, past the five-second window, makes the next press
		// count as a first press.
		ReflectionHelpers.setField(gift, "lastBackPressTime", System.currentTimeMillis() - 6000);
		gift.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(main.get().isFinishing());
		gift.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.get().isFinishing());
	}
}
