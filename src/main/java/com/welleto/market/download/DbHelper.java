/*
 * Keeps one SQLiteOpenHelper for the whole app on "download.db" at version 1, and creates both
 * tables the first time the file is opened. The query, insert, update and delete wrappers each go
 * through getWritableDatabase, so callers never open the database themselves. loadAll turns the
 * config table into DownloadRecord objects.
 */
package com.welleto.market.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The download database: table config holds one row a download, table subConfig one row a
 * section of it. Status codes: 0 waiting, 1 downloading, 2 exception, 3 finished, 4 paused.
 */
public class DbHelper extends SQLiteOpenHelper {
	private static DbHelper instance = null;

	private DbHelper(Context context) {
		super(context, "download.db", null, 1);
	}

	public static synchronized DbHelper getInstance(Context context) {
		// The application context is stored, so an Activity passed in is not held for the life of
		// the singleton.
		if (instance == null) instance = new DbHelper(context.getApplicationContext());
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE config (_id INTEGER PRIMARY KEY AUTOINCREMENT, apkurl TEXT, iconurl TEXT, filename TEXT, filepath TEXT, appname TEXT, packagename TEXT, combid TEXT, totalsize INTEGER, status INTEGER, lastnettype INTEGER)");
		// end is quoted because it is an SQL keyword. A section row points to its download by
		// apkurl, not by config's _id, and apkurl plus sid identify one section.
		db.execSQL("CREATE TABLE subConfig (_id INTEGER PRIMARY KEY AUTOINCREMENT, apkurl TEXT, sid INTEGER, start INTEGER, \"end\" INTEGER, downloaded INTEGER, status INTEGER, lastnettype INTEGER)");
	}

	/**
	 * Runs only when the version given to super is higher than the stored file's version, and it
	 * stays at 1.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		// The caller owns the returned cursor and must close it.
		return getWritableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return getWritableDatabase().insert(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return getWritableDatabase().update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return getWritableDatabase().delete(table, whereClause, whereArgs);
	}

	/**
	 * Every config row, oldest first.
	 */
	public DownloadRecord[] loadAll() {
		List<DownloadRecord> records = new ArrayList<DownloadRecord>();
		Cursor cursor = query("config", new String[] { "*" }, null, null, null, null, "_id asc");
		while (cursor.moveToNext()) {
			// Columns are looked up by name, so their order in the table does not matter. The
			// filename column fills the record's filePath.
			records.add(new DownloadRecord(cursor.getString(cursor.getColumnIndex("apkurl")),
					cursor.getString(cursor.getColumnIndex("filename")),
					cursor.getString(cursor.getColumnIndex("iconurl")),
					cursor.getString(cursor.getColumnIndex("appname")),
					cursor.getString(cursor.getColumnIndex("packagename")),
					cursor.getString(cursor.getColumnIndex("combid")),
					cursor.getInt(cursor.getColumnIndex("status")),
					cursor.getLong(cursor.getColumnIndex("totalsize"))));
		}
		cursor.close();
		// An empty table gives an empty array, not null.
		return records.toArray(new DownloadRecord[records.size()]);
	}
}
