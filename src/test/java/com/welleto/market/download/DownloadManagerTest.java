/*
 * Robolectric tests of DownloadManager, driven the way the app drives it: send delivers intents to
 * every receiver the manifest declares, AppStoreServer serves the files under APK, and results are
 * read from the task objects, the config and subConfig tables, the saved files, toasts, dialogs
 * and started activities. setUp clears the static instances of DownloadManager and DbHelper by
 * reflection, so each test gets new ones. A file name carries the size that is served, so
 * b-100001.apk is 100001 bytes. Statuses: 0 waiting, 1 downloading, 2 failed, 3 finished, 4
 * paused.
 */
package com.welleto.market.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.*;
import android.net.NetworkInfo.DetailedState;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import com.sun.net.httpserver.HttpServer;
import com.welleto.market.*;
import java.io.*;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Callable;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

// NATIVE like the other server tests: one sandbox, so the one server of AppStoreServer.start()
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class DownloadManagerTest {
	static final String APK = "http://apk.appstore.example/apk/";
	Application app = RuntimeEnvironment.getApplication();
	DownloadManager dm;

	@Before
	public void setUp() throws Exception {
		appstore.AppStoreServer.start();
		// The old DbHelper is closed before its field is nulled, which releases its database;
		// getInstance then builds new singletons.
		for (Class<?> c : new Class<?>[] { DownloadManager.class, DbHelper.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			if (f.get(null) instanceof DbHelper) ((DbHelper) f.get(null)).close();
			f.set(null, null);
		}
		net(ConnectivityManager.TYPE_WIFI);
		// Enough free blocks at the save path for every download here; the space test later
		// shrinks this to 100.
		ShadowStatFs.registerStats(DownloadPaths.getSavePath(), 100000, 100000, 100000);
		dm = DownloadManager.getInstance(app);
	}

	void net(int type) {
		// A negative type leaves no active network; any other value gives a connected network of
		// that type.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Delivers the broadcast as the system does to the manifest's receivers. */
	void send(Intent intent) throws Exception {
		// Each matching receiver is built anew and called directly, and the main looper is then
		// idled so the work it posted runs before the test checks anything.
		for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(app, intent);
		}
		ShadowLooper.idleMainLooper();
	}

	DownloadTask start(String name) throws Exception {
		send(new Intent("com.welleto.action.download").putExtra("apkurl", APK + name).putExtra("appname", name)
				.putExtra("packagename", "pkg." + name).putExtra("combid", "1-7-2"));
		return dm.findTaskByUrl(APK + name);
	}

	void process(DownloadTask t, int p) throws Exception {
		// Process codes as in the context menu: 0 pause, 1 install, 2 delete, 3 continue.
		send(new Intent("com.welleto.action.download.process").putExtra("task_id", t.getId()).putExtra("task_process", p));
	}

	void await(Callable<Boolean> c) throws Exception {
		// Polls every 20 ms for up to 20 seconds, idling the main looper so that messages from the
		// download threads get delivered.
		for (long end = System.currentTimeMillis() + 20000; !c.call(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
		}
	}

	File file(String name) {
		return new File(DownloadPaths.getSavePath(), name);
	}

	/** A config row at status, sections as {sid, start, end, downloaded, status}, the file with onDisk bytes. */
	File stored(String name, int size, int status, int onDisk, int[]... sections) throws IOException {
		File f = file(name);
		// The row's size is whatever the test passes, so it can differ from the size the server
		// serves.
		ContentValues v = DownloadPaths.buildConfigValues(app, name, f.getPath(), f.getParent(), "pkg." + name, "1-7-2", APK + name, null, size, 0, status);
		DbHelper.getInstance(app).insert("config", null, v);
		for (int[] s : sections) {
			ContentValues r = new ContentValues();
			r.put("apkurl", APK + name);
			String[] keys = { "sid", "start", "end", "downloaded", "status" };
			for (int i = 0; i < 5; i++) r.put(keys[i], s[i]);
			r.put("lastnettype", 0);
			DbHelper.getInstance(app).insert("subConfig", null, r);
		}
		// Writes onDisk zero bytes, so the file exists with exactly that length.
		Files.write(f.toPath(), new byte[onDisk]);
		return f;
	}

	/** The file is whole: the bytes that the server sends for it without Range. */
	void assertWhole(String name) throws IOException {
		try (InputStream in = new URL(APK + name).openStream()) {
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file(name).toPath()));
		}
	}

	Cursor rows(String table, String name) {
		return DbHelper.getInstance(app).query(table, new String[] { "*" }, "apkurl=?", new String[] { APK + name }, null, null, table.equals("config") ? null : "sid");
	}

	int count(String table, String name) {
		Cursor c = rows(table, name);
		int n = c.getCount();
		c.close();
		return n;
	}

	int configStatus(String name) {
		Cursor c = rows("config", name);
		c.moveToNext();
		int s = c.getInt(c.getColumnIndex("status"));
		c.close();
		return s;
	}

	void assertInstalls(String name) {
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.fromFile(file(name)), i.getData());
		assertEquals("application/vnd.android.package-archive", i.getType());
		// No second started activity, so exactly one install was launched.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void requestDownloadChecksNetworkSpaceAndFinishedFile() throws Exception {
		Activity a = Robolectric.setupActivity(Activity.class);
		net(-1);
		dm.requestDownload(a, APK + "r-100001.apk", null, "r", "pkg.r", "1-7-2");
		// Offline gives only a toast and adds no task.
		assertEquals(app.getString(R.string.offline_text), ShadowToast.getTextOfLatestToast());
		net(ConnectivityManager.TYPE_MOBILE);
		dm.requestDownload(a, APK + "r-100001.apk", null, "r", "pkg.r", "1-7-2");
		// On mobile data a dialog asks first: its negative button dismisses the dialog and adds no
		// task, while its positive button adds the task.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(d.isShowing());
		assertNull(dm.findTaskByUrl(APK + "r-100001.apk"));
		dm.requestDownload(a, APK + "r-100001.apk", null, "r", "pkg.r", "1-7-2");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		DownloadTask t = dm.findTaskByUrl(APK + "r-100001.apk");
		net(ConnectivityManager.TYPE_WIFI);
		dm.requestDownload(a, APK + "w-100001.apk", null, "w", "pkg.w", "1-7-2");
		// On Wi-Fi the task is added without a dialog.
		assertNotNull(dm.findTaskByUrl(APK + "w-100001.apk"));
		stored("c-5000.apk", 5000, 3, 5000);
		dm.requestDownload(a, APK + "c-5000.apk", null, "c", "pkg.c", "1-7-2");
		// A finished row with the whole file on disk is installed at once instead of being queued.
		assertNull(dm.findTaskByUrl(APK + "c-5000.apk"));
		assertInstalls("c-5000.apk");
		ShadowStatFs.registerStats(DownloadPaths.getSavePath(), 100, 100, 100);
		dm.requestDownload(a, APK + "s-100001.apk", null, "s", "pkg.s", "1-7-2");
		// With only 100 free blocks the space check fails, giving a toast and no task.
		assertEquals("No more space", ShadowToast.getTextOfLatestToast());
		assertNull(dm.findTaskByUrl(APK + "s-100001.apk"));
		await(() -> t.getStatus() == 3 && dm.findTaskByUrl(APK + "w-100001.apk").getStatus() == 3);
	}

	@Test
	public void broadcastDownloadsTheFileInTwoSectionsAndInstallsIt() throws Exception {
		DownloadTask t = start("b-100001.apk");
		assertEquals(0, t.getStatus());
		// subConfig rows exist only while sections run and are removed when the task finishes.
		await(() -> t.getStatus() == 3 && count("subConfig", "b-100001.apk") == 0);
		assertWhole("b-100001.apk");
		assertEquals(100001, t.getDownloadedSize());
		assertEquals(3, configStatus("b-100001.apk"));
		assertInstalls("b-100001.apk");
	}

	@Test
	public void fourthTaskWaitsUntilOneEndsAndSecondRequestIsQueued() throws Exception {
		DownloadTask[] t = new DownloadTask[4];
		for (int i = 0; i < 4; i++) t[i] = start("q" + i + "-200001.apk");
		// Starting a url that already has a task only shows a toast.
		start("q3-200001.apk");
		assertEquals("Task has Added to the queue", ShadowToast.getTextOfLatestToast());
		boolean[] waited = { false };
		await(() -> {
			int[] n = new int[5];
			for (DownloadTask x : t) n[x.getStatus()]++;
			assertTrue(n[1] <= 3);
			// No more than three tasks download at once; waited records a moment with three
			// downloading and the fourth waiting, which proves it was queued.
			waited[0] |= n[1] == 3 && n[0] == 1;
			return n[3] == 4;
		});
		assertTrue(waited[0]);
		for (int i = 0; i < 4; i++) assertWhole("q" + i + "-200001.apk");
	}

	@Test
	public void pauseSplitsOddSizeContinueEndsWholeInstallDeleteAndNotification() throws Exception {
		DownloadTask t = start("p-200001.apk");
		await(() -> count("subConfig", "p-200001.apk") == 2);
		// Pause sets the task and config status to 4 at once; the section threads stop later,
		// hence the wait.
		process(t, 0);
		assertEquals(4, t.getStatus());
		assertEquals(4, configStatus("p-200001.apk"));
		await(() -> {
			Cursor c = rows("subConfig", "p-200001.apk");
			int paused = 0;
			while (c.moveToNext()) paused += c.getInt(c.getColumnIndex("status")) == 4 ? 1 : 0;
			c.close();
			return paused == 2;
		});
		Cursor c = rows("subConfig", "p-200001.apk");
		// 200001 bytes are split in two: 0 to 99999 is 100000 bytes and 100000 to 200000 is 100001
		// bytes, so the odd byte goes to section 1.
		int[][] want = { { 0, 0, 99999 }, { 1, 100000, 200000 } };
		for (int[] w : want) {
			c.moveToNext();
			assertEquals(w[0], c.getInt(c.getColumnIndex("sid")));
			assertEquals(w[1], c.getInt(c.getColumnIndex("start")));
			assertEquals(w[2], c.getInt(c.getColumnIndex("end")));
			// Less than a half downloaded in each section shows that the pause stopped them
			// partway.
			assertTrue(c.getInt(c.getColumnIndex("downloaded")) < 100000);
		}
		c.close();
		// Notification 100 counts the downloading tasks and opens MainActivity at tab 4.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
		assertEquals("Welleto Market: 1 downloading tasks", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(4, open.getIntExtra("tab", 0));
		process(t, 3);
		assertEquals(1, t.getStatus());
		await(() -> t.getStatus() == 3 && count("subConfig", "p-200001.apk") == 0);
		assertWhole("p-200001.apk");
		assertInstalls("p-200001.apk");
		// With nothing downloading, the notification is gone.
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100));
		process(t, 1);
		assertInstalls("p-200001.apk");
		// Deleting a finished task removes the file, the config row and the task.
		process(t, 2);
		assertFalse(file("p-200001.apk").exists());
		assertEquals(0, count("config", "p-200001.apk"));
		assertFalse(dm.getTaskList().contains(t));
	}

	@Test
	public void storedTaskComesBackAtStartAndResumesOnUserPresent() throws Exception {
		// A failed task with two untouched sections and an empty file.
		stored("u-100001.apk", 100001, 2, 0, new int[] { 0, 0, 49999, 0, 2 }, new int[] { 1, 50000, 100000, 0, 2 });
		// Starting MainActivity loads the stored tasks; a failed task stays at 2 until it is
		// resumed.
		Robolectric.buildActivity(MainActivity.class).setup();
		DownloadTask t = dm.findTaskByUrl(APK + "u-100001.apk");
		assertEquals(2, t.getStatus());
		assertEquals(100001, t.getTotalSize());
		// Unlocking the device resumes failed tasks and sets status 1 at once.
		send(new Intent(Intent.ACTION_USER_PRESENT));
		assertEquals(1, t.getStatus());
		await(() -> t.getStatus() == 3 && count("subConfig", "u-100001.apk") == 0);
		assertWhole("u-100001.apk");
	}

	@Test
	public void packageAddedDropsTheTaskAndDeletesTheApkUnlessPreferenceOff() throws Exception {
		File a = stored("a-10.apk", 10, 3, 10), b = stored("b-10.apk", 10, 3, 10);
		dm.loadTasksFromDb();
		// With the delete-apk preference off, b's file is kept; clearing the preferences
		// afterwards restores the default, under which a's file is deleted.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.preference_download_apk_delete_key), false).commit();
		send(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:pkg.b-10.apk")));
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		send(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:pkg.a-10.apk")));
		assertFalse(a.exists());
		assertTrue(b.exists());
		// Either way, both tasks leave the database and the task list, and the added package is
		// recorded in the installed preferences.
		assertEquals(0, DbHelper.getInstance(app).loadAll().length);
		assertEquals(0, dm.getTaskList().size());
		assertTrue(app.getSharedPreferences("installed", 0).contains("pkg.a-10.apk"));
	}

	@Test
	public void wrongStoredSizeFailsSectionsAndTaskEndsAtStatus2() throws Exception {
		// The stored 300001 bytes disagree with the 100001 bytes served, so the sections fail and
		// the task ends failed.
		stored("f-100001.apk", 300001, 0, 0);
		DownloadTask t = start("f-100001.apk");
		await(() -> t.getStatus() == 2);
		assertEquals(2, configStatus("f-100001.apk"));
	}

	@Test
	public void sizeFetchRetriesThenGivesUpAtStatus2() throws Exception {
		// For a url that is not served, the size fetch retries, gives up at status 2 and stores no
		// config row.
		DownloadTask t = start("missing.apk");
		await(() -> t.getStatus() == 2);
		assertEquals(0, count("config", "missing.apk"));
	}

	@Test
	public void sizeFetchThatSucceedsOnTheLastRetryReportsOnlyThatSize() throws Exception {
		int[] calls = { 0 };
		HttpServer s = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		s.createContext("/", x -> {
			x.getResponseHeaders().set("Content-Range", "bytes 0-9/10");
			// Three 503 answers, then a 206 whose Content-Range total is 10.
			x.sendResponseHeaders(++calls[0] < 4 ? 503 : 206, -1);
			x.close();
		});
		s.start();
		List<Integer> sizes = new ArrayList<>();
		Handler h = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				sizes.add(m.arg1);
			}
		};
		// run executes on the test thread, so all four attempts end before the looper delivers
		// anything, and the failed attempts must send no message.
		new FetchPackageSizeRunnable(app, "http://localhost:" + s.getAddress().getPort() + "/z.apk", new ContentValues(), h).run();
		s.stop(0);
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList(10), sizes);
	}

	@Test
	public void urlWithQueryDownloadsToItsFileAndLeavesNothingPending() throws Exception {
		// The query string is dropped from the saved file's name.
		DownloadTask t = start("g-100001.apk?from=list");
		await(() -> t.getStatus() == 3 || t.getStatus() == 2);
		assertEquals(file("g-100001.apk"), t.file);
		assertWhole("g-100001.apk");
		// A finished download leaves no pending entry for its path.
		assertFalse(dm.isPending(t.getFilePath()));
	}

	@Test
	public void connectivityChangeKeepsTheLimitAndResumesBothSectionsAndStoredSizeRequestWaits() throws Exception {
		DownloadTask[] big = new DownloadTask[3];
		for (int i = 0; i < 3; i++) {
			String name = "big" + i + "-8000001.apk";
			big[i] = start(name);
			// Three large downloads, each waited on until it has two sections, fill the three
			// download slots.
			await(() -> count("subConfig", name) == 2);
		}
		stored("u-100001.apk", 100001, 2, 0, new int[] { 0, 0, 49999, 0, 2 }, new int[] { 1, 50000, 100000, 0, 2 });
		dm.loadTasksFromDb();
		DownloadTask u = dm.findTaskByUrl(APK + "u-100001.apk");
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// With every slot busy, a connectivity change leaves the failed stored task u at 2.
		assertEquals(2, u.getStatus());
		stored("w-100001.apk", 100001, 2, 0);
		DownloadTask w = start("w-100001.apk");
		// w has a stored failed row without sections, and its new start waits at 0.
		assertEquals(0, w.getStatus());
		// Pausing one large task frees a slot for w.
		process(big[2], 0);
		await(() -> w.getStatus() == 3 || w.getStatus() == 2);
		assertWhole("w-100001.apk");
		// A later connectivity change resumes both sections of u, which then end as a whole file.
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await(() -> u.getStatus() == 3 || u.getStatus() == 2);
		assertWhole("u-100001.apk");
		for (DownloadTask t : big) process(t, 2);
	}

	@Test
	public void deleteWhileDownloadingStopsTheSections() throws Exception {
		DownloadTask t = start("d-8000001.apk");
		await(() -> count("subConfig", "d-8000001.apk") == 2);
		process(t, 2);
		Thread.sleep(700); // past a section's half-second progress save
		ShadowLooper.idleMainLooper();
		// No section row survives the delete, so the stopped sections did not write their progress
		// back.
		assertEquals(0, count("subConfig", "d-8000001.apk"));
	}
}
