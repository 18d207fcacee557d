/*
 * Stores usage and debug log entries as JSON text in two SQLite tables with identical columns and
 * reads them back in batches. All methods share one static database handle that init opens. Until
 * init has run, add and read calls fail inside their try blocks and only log the error. Each row
 * keeps the entry's JSON, a TimeSync timestamp and the raw device clock time, and readers get each
 * entry back with its row id attached as _id.
 */
package com.quatedor.devicealive.lib;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quatedor.util.Log;
import com.quatedor.util.TimeSync;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persists log messages to internal database.
 */
public class Persistence2
{
	private static final String LOG_ID = "Persistence2";

	private static final String DB_NAME = "persist2.db";
	/**
	 * Raising this version makes OpenHelper.onUpgrade drop and recreate both tables, discarding
	 * every stored entry.
	 */
	private static final int    DB_VERSION = 1;
	private static final String TABLE_NAME_USAGE_LOGS = "ulog";
	private static final String TABLE_NAME_DEBUG_LOGS = "dlog";

	// Database
	private static SQLiteDatabase _db;
	private static SharedPreferences _sharedPreferences;


	/**
	 * Initialize all databases	 
	 */
	public static void init(Context ctx)
	{
		// Opens the database only on the first call; later calls keep the existing handle and
		// ignore their context.
		if (_db == null) {
			OpenHelper openHelper = new OpenHelper(ctx);
			_db = openHelper.getWritableDatabase();
		}
	}
	
	
	/**
	 * Get next usage message as JSON array [{ _id, obj},...].
	 */
	public static JSONArray getNextUsageLog(int count)
	{
		return(getNextLog(TABLE_NAME_USAGE_LOGS, count));
	}


	/**
	 * Get next debug message as JSON array [{ _id, obj},...].
	 */
	public static JSONArray getNextDebugLog(int count)
	{
		return(getNextLog(TABLE_NAME_DEBUG_LOGS, count));
	}


	/**
	 * Get next log message(s).
	 */
	private static JSONArray getNextLog(String table, int count)
	{
		JSONArray arr = null;
		try {
			arr = new JSONArray();
			// No selection, order or limit is passed, so only the loop below caps the batch, and
			// rows are not removed here.
			Cursor c = _db.query(table, new String[]{"id","obj"}, null, null, null, null, null, null);
			if (c.moveToFirst()) {
				// The do-while reads a row before testing count, so a count of 0 or less still
				// yields one entry; with count 3 and ten rows, --count gives 2, 1, then 0 and
				// stops after three entries.
				do {
					int    id  = c.getInt(0);
					JSONObject obj = new JSONObject(c.getString(1));
					obj.put("_id", id);
					arr.put(obj);
				} while (--count > 0 && c.moveToNext());
			}
			if (c != null && !c.isClosed()) {
				c.close();
			}
		} catch (Exception e) {
			Log.e(LOG_ID, e.toString());
		}
		// After an exception the array holds whatever rows were added before the failure, possibly
		// none.
		return(arr);
	}


	/** 
	 * Add arbitrary log message.
	 */
	private static void addLog(String table, JSONObject o)
	{
		try {
			ContentValues vals = new ContentValues();
			// rawtime keeps the unadjusted device clock alongside the TimeSync time.
			vals.put("time", TimeSync.currentTimeMillis());
			vals.put("rawtime",System.currentTimeMillis());
			vals.put("obj", o.toString());
			// A failed insert is only logged, and the caller gets no signal.
			_db.insert(table, null, vals);
		} catch (Exception e) {
			Log.e(LOG_ID, e.toString());
		}
	}


	/**
	 * Add usage message.
	 */
	 public static void addUsageLog(JSONObject o)
	 {
		 addLog(TABLE_NAME_USAGE_LOGS, o);
	 }


	 /**
	  * Add debug message.
	  */
	  public static void addDebugLog(JSONObject o)
	  {
		  addLog(TABLE_NAME_DEBUG_LOGS, o);
	  }

	 
	/**
	 * OpenHelper.
	 */
	private static class OpenHelper extends SQLiteOpenHelper
	{

		OpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}


		/**
	     * Create tables.
		 */
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE ulog (id INTEGER PRIMARY KEY AUTOINCREMENT, time INT, rawtime INT, obj TEXT)");
			db.execSQL("CREATE TABLE dlog (id INTEGER PRIMARY KEY AUTOINCREMENT, time INT, rawtime INT, obj TEXT)");
		}


		/**
		 * Drop tables.
			*/
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Log.w(LOG_ID, "Upgrading database, this will drop tables and recreate.");
			db.execSQL("DROP TABLE IF EXISTS ulog");
			db.execSQL("DROP TABLE IF EXISTS dlog");
			onCreate(db);
		}
	}
	
}
