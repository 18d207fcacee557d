package com.quatedor.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Persists the etags of downloaded files (keyed by URL, or by "manifest_<package>") to an internal
 * database, so they are kept across restarts.
 */
public class Persistence
{
	private static final String LOG_ID = "Persistence";

	private static final String DB_NAME = "persist.db";
	private static final int    DB_VERSION = 1;

	// Database
	private static SQLiteDatabase _db;

	/**
	 * Every other method needs this to run first. Before it does, getETag returns null and
	 * putETag is only logged.
	 */
	public static void init(Context ctx)
	{
		if (_db == null) {
			OpenHelper openHelper = new OpenHelper(ctx);
			_db = openHelper.getWritableDatabase();
		}
	}

	/**
	 * The etag stored under key, or null.
	 */
	public static String getETag(String key)
	{
		String etag = null;
		try {
			Cursor c = _db.query("etags", new String[]{"etag"}, "key = ?", new String[]{key}, null, null, null);
			if (c.moveToFirst()) {
				etag = c.getString(0);
			}
			c.close();
		} catch (Exception e) {
			Log.e(LOG_ID, e.toString());
		}
		return(etag);
	}

	/**
	 * Stores the etag under key, replacing any earlier one; name and mtime describe the file.
	 */
	public static void putETag(String key, String name, long mtime, String etag)
	{
		try {
			ContentValues vals = new ContentValues();
			vals.put("key", key);
			vals.put("name", name);
			vals.put("mtime", mtime);
			vals.put("etag", etag);
			_db.insertWithOnConflict("etags", null, vals, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {
			Log.e(LOG_ID, e.toString());
		}
	}

	/**
	 * OpenHelper.
	 */
	private static class OpenHelper extends SQLiteOpenHelper
	{
		OpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE etags (key TEXT PRIMARY KEY, name TEXT, mtime INT, etag TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Log.w(LOG_ID, "Upgrading database, this will drop tables and recreate.");
			db.execSQL("DROP TABLE IF EXISTS etags");
			onCreate(db);
		}
	}
}
