/*
 * Robolectric tests for the list adapters: AppListAdapter with view types 0 (download rows), 1
 * (update rows) and 2 (installed apps), CategoryGridAdapter and HotSearchAdapter. setUp resets the
 * DownloadManager and DbHelper singletons so each test starts with an empty task list. task adds
 * DownloadTasks to that list, and show attaches an adapter to a list in the activity, runs the
 * main looper and returns the rows that were laid out. row and texts read TextViews into one
 * "|"-joined string so a whole row is compared at once, and menu drives the long-press context
 * menu.
 */
package com.welleto.market.util;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welleto.market.R;
import com.welleto.market.download.DbHelper;
import com.welleto.market.download.DownloadManager;
import com.welleto.market.download.DownloadPaths;
import com.welleto.market.download.DownloadTask;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
	Activity a;

	DownloadManager dm;

	@Before
	public void setUp() throws Exception {
		a = Robolectric.buildActivity(Activity.class).setup().get();
		// The static instance fields are cleared by reflection, so the getInstance call below
		// builds new objects rather than returning ones left over from an earlier test.
		for (Class c : new Class[] { DownloadManager.class, DbHelper.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		dm = DownloadManager.getInstance(a);
	}

	/**
	 * Status numbers as the rows show them: 0 Waiting, 1 Downloading, 2 Download failed, 3
	 * Downloaded, 4 Paused. The task is added to dm's list, which is the list the adapters look
	 * tasks up in.
	 */
	DownloadTask task(String name, int status, long total, long done) {
		DownloadTask t = new DownloadTask(a, "http://apk.appstore.example/" + name + ".apk", null, name, "p." + name, "sj-1-1",
				new File(DownloadPaths.getSavePath(), name + ".apk"), DownloadPaths.getSavePath(), true);
		t.setStatus(status);
		t.setTotalSize(total);
		t.setDownloadedSize(done);
		dm.getTaskList().add(t);
		return t;
	}

	View[] show(int viewType, List items) {
		AppListAdapter adapter = new AppListAdapter(a, viewType);
		adapter.setItems(items);
		return show(new ListView(a), adapter);
	}

	// name, status, size, percent, button of a download row
	static String row(View r) {
		return texts(r, R.id.download_name, R.id.download_status, R.id.download_size, R.id.download_progress, R.id.download_pause);
	}

	static String texts(View r, int... ids) {
		String s = "";
		// Each text is followed by "|", so the result always ends with one, as in
		// "a|Waiting|...|Pause|".
		for (int id : ids) s += text(r, id) + "|";
		return s;
	}

	// long-presses the row and picks the context menu's item; returns the items offered
	String menu(View row, int pick) {
		row.performLongClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		String s = "";
		// The labels are collected before the click, because picking an item closes the dialog.
		for (int i = 0; i < d.getListView().getCount(); i++) s += d.getListView().getItemAtPosition(i) + "|";
		shadowOf(d).clickOnItem(pick);
		// The looper is run so the picked action has taken effect before the caller checks it.
		ShadowLooper.idleMainLooper();
		return s;
	}

	@Test
	public void downloadRowsFollowTheirTasks() {
		DownloadTask t = task("a", 0, 2048, 512);
		ListView list = new ListView(a);
		AppListAdapter adapter = new AppListAdapter(a, 0);
		adapter.setItems(dm.getTaskList());
		View r = show(list, adapter)[0];
		// 512 of 2048 bytes gives "25%", and a total of 2048 bytes is shown as "2K".
		assertEquals("a|Waiting|2K|25%|Pause|", row(r));
		t.setStatus(1);
		t.setProgress(60);
		// No new show call is made: running the looper is enough for the same row view r to
		// reflect the new status and progress.
		ShadowLooper.idleMainLooper();
		assertEquals("a|Downloading|2K|60%|Pause|", row(r));
		// Picking item 0, "Pause", sets the task's status to 4.
		assertEquals("Pause|Delete|", menu(r, 0));
		assertEquals(4, t.getStatus());
		// The row is fetched again from the list because the old view is not assumed to be the one
		// shown after the pause.
		r = list.getChildAt(0);
		// Once paused, the percent reads 25% again (512 of 2048), not the 60 set before.
		assertEquals("a|Paused|2K|25%|Continue|", row(r));
		// Picking "Delete" removes both the row and the task itself.
		assertEquals("Continue|Delete|", menu(r, 1));
		assertEquals(0, list.getChildCount());
		assertTrue(dm.getTaskList().isEmpty());
	}

	@Test
	public void downloadRowRules() {
		task("b", 2, 1572864, 0);
		task("c", 4, 1048576, 262144);
		task("d", 3, 1000, 0);
		task("e", 1, 0, 0).setProgressText("12K/s");
		View[] r = show(0, dm.getTaskList());
		// 1572864 bytes is shown as "1.5M", and a failed task offers Continue.
		assertEquals("b|Download failed|1.5M|0%|Continue|", row(r[0]));
		// 1048576 bytes is shown as "1024K" rather than "1M"; 262144 of it is 25%.
		assertEquals("c|Paused|1024K|25%|Continue|", row(r[1]));
		// A downloaded task shows 100% and Install even though its downloaded size is 0.
		assertEquals("d|Downloaded|0K|100%|Install|", row(r[2]));
		// A progress text, when set, takes the place of the status label on a downloading row.
		assertEquals("e|12K/s|0K|0%|Pause|", row(r[3]));
	}

	@Test
	public void updateRowOffersUpdateThenInstall() throws Exception {
		UpdateInfo u = new UpdateInfo("U", "p.u", "http://apk.appstore.example/u.apk", null, "1.5M", "2.0", "7", "5");
		int[] ids = { R.id.update_app_name, R.id.update_app_size, R.id.update_app_version, R.id.update_app_update };
		View r = show(1, Arrays.asList(u))[0];
		assertEquals("U|1.5M|Version:2.0|Update|", texts(r, ids));
		r.findViewById(R.id.update_app_update).performClick();
		// The click first appends a stats line that starts with the package, the APK file name and
		// 0, separated by tabs.
		assertTrue(new String(Files.readAllBytes(new File(a.getFilesDir(), "stats").toPath())).startsWith("p.u\tu.apk\t0\t"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // requestDownload asks first off Wi-Fi
		// This task's URL and package match the UpdateInfo, so a fresh show turns the button into
		// a disabled "Downloading".
		DownloadTask t = task("u", 1, 0, 0);
		r = show(1, Arrays.asList(u))[0];
		assertEquals("U|1.5M|Version:2.0|Downloading|", texts(r, ids));
		assertFalse(r.findViewById(R.id.update_app_update_view).isEnabled());
		Files.write(t.file.toPath(), new byte[10]);
		// The downloaded file and its database record exist before the status becomes 3. Only then
		// does the row offer Install, which opens that file with ACTION_VIEW.
		DbHelper.getInstance(a).insert("config", null, DownloadPaths.buildConfigValues(a, "U", t.getFilePath(), DownloadPaths.getSavePath(), "p.u", "sj-1-1", t.getUrl(), null, 10, 0, 3));
		t.setStatus(3);
		r = show(1, Arrays.asList(u))[0];
		assertEquals("U|1.5M|Version:2.0|Install|", texts(r, ids));
		r.findViewById(R.id.update_app_update).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(t.getFilePath(), i.getData().getPath());
	}

	@Test
	public void recycledUpdateRowOfADownloadingAppStartsNothing() {
		task("v", 1, 0, 0);
		AppListAdapter adapter = new AppListAdapter(a, 1);
		adapter.setItems(Arrays.asList(new UpdateInfo("U", "p.u", "http://apk.appstore.example/u.apk", null, "1.5M", "2.0", "7", "5"),
				new UpdateInfo("V", "p.v", "http://apk.appstore.example/v.apk", null, "1M", "3.0", "8", "6")));
		// Row 0's view is passed back in as the convert view for row 1 ("p.v", which has a
		// downloading task), so the recycling path is what gets tested.
		View r = adapter.getView(1, adapter.getView(0, null, null), null);
		assertEquals("Downloading", text(r, R.id.update_app_update));
		r.findViewById(R.id.update_app_update).performClick();
		// No dialog at all is expected: clicking a Downloading button starts no download request.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void otherAppRowUninstalls() throws Exception {
		// The test app's own package is used, so its label and version are known values.
		PackageInfo p = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
		View r = show(2, Arrays.asList(p))[0];
		assertEquals("Welleto Market|Version:1.0|", texts(r, R.id.other_app_name, R.id.other_app_version));
		r.findViewById(R.id.other_app_uninstall2).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, i.getAction());
		assertEquals("package:com.welleto.market", i.getDataString());
	}

	/**
	 * setContentView comes first so the list is attached and gets laid out when the looper runs.
	 * Only children that were laid out are returned.
	 */
	View[] show(AbsListView list, ListAdapter adapter) {
		a.setContentView(list);
		list.setAdapter(adapter);
		ShadowLooper.idleMainLooper();
		View[] rows = new View[list.getChildCount()];
		for (int i = 0; i < rows.length; i++) rows[i] = list.getChildAt(i);
		return rows;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * The items carry only a name; nothing else is set on them.
	 */
	CategoryGroup group(String... names) {
		CategoryGroup g = new CategoryGroup();
		g.items = new ArrayList();
		for (String n : names) {
			CategoryItem c = new CategoryItem();
			c.name = n;
			g.items.add(c);
		}
		return g;
	}

	@Test
	public void gridAlternatesTwoGroups() {
		GridView grid = new GridView(a);
		grid.setNumColumns(2);
		// the first group's size sets the count: the second group's missing third cell stays empty
		View[] cells = show(grid, new CategoryGridAdapter(a, Arrays.asList(group("a0", "a1", "a2"), group("b0", "b1"))));
		String names = "";
		for (View c : cells) names += text(c, R.id.category_name) + ",";
		// With two columns, even positions take the first group and odd positions the second: a0,
		// b0, a1, b1, a2 and then an empty cell.
		assertEquals("a0,b0,a1,b1,a2,,", names);
		// An icon drawable is present even though no icon was set on the item.
		assertNotNull(((android.widget.ImageView) cells[0].findViewById(R.id.category_icon)).getDrawable());
	}

	@Test
	public void hotSearchRanksAndBadges() {
		List items = new ArrayList();
		for (int i = 0; i < 11; i++) {
			HotSearchItem h = new HotSearchItem();
			h.keyword = "k" + i;
			items.add(h);
		}
		HotSearchAdapter adapter = new HotSearchAdapter(a, items);
		View[] rows = show(new ListView(a), adapter);
		assertEquals("k0", text(rows[0], R.id.search_hot_key));
		// Ranks 1 to 3 get this green and a visible tip; rank 4 and later get grey (0xFF757575)
		// and no tip.
		int green = 0xFF2E7D32;
		for (int i = 0; i < 4; i++) {
			assertEquals(i < 3 ? green : 0xFF757575, ((GradientDrawable) rows[i].findViewById(R.id.rank).getBackground()).getColor().getDefaultColor());
			assertEquals(i < 3 ? View.VISIBLE : View.GONE, rows[i].findViewById(R.id.search_hot_tip).getVisibility());
		}
		assertEquals("01", text(rows[0], R.id.rank));
		// Ranks are padded to two digits: position 8 gives "09", and position 10 gives "11".
		// getView is called directly here for those positions.
		assertEquals("09", text(adapter.getView(8, null, null), R.id.rank));
		assertEquals("11", text(adapter.getView(10, null, null), R.id.rank));
	}
}
