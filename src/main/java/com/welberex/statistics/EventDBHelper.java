/*
 * Keeps one SQLite helper per process for the welberex_events.db file, whose single events table
 * holds each event's name, timestamp, session id, params and md5. getInstance creates the helper
 * on first use and gives every later caller the same object. SQLiteOpenHelper runs onCreate the
 * first time a database is opened, and calls onUpgrade only when DATABASE_VERSION rises.
 */
package com.welberex.statistics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** SQLite storage for events that could not be sent to server. */
public class EventDBHelper extends SQLiteOpenHelper {

	public static final String EVENT_TABLE_NAME = "events";
	public static final String COLUMN_EVENT_NAME = "name";
	public static final String COLUMN_EVENT_TIMESTAMP = "timestamp";
	public static final String COLUMN_EVENT_SESSION_ID = "session_id";
	public static final String COLUMN_EVENT_PARAMS = "params";
	public static final String COLUMN_MD5_HASH = "md5";

	private static final String DATABASE_NAME = "welberex_events.db";
	private static final int DATABASE_VERSION = 1;

	private static EventDBHelper sInstance = null;

	private EventDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Returns the single helper, created with the application context.
	 * 
	 * @param context
	 *            Context.
	 * */
	public static synchronized EventDBHelper getInstance(Context context) {
		if (sInstance == null) {
			// Built on the application context, so the shared helper does not hold on to an
			// Activity that is passed in.
			sInstance = new EventDBHelper(context.getApplicationContext());
		}
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table has no primary key and no unique column, so identical events are kept as
		// separate rows.
		db.execSQL("CREATE TABLE " + EVENT_TABLE_NAME + " ("
				+ COLUMN_EVENT_NAME + " TEXT, "
				+ COLUMN_EVENT_TIMESTAMP + " INTEGER, "
				+ COLUMN_EVENT_SESSION_ID + " TEXT, "
				+ COLUMN_EVENT_PARAMS + " TEXT, "
				+ COLUMN_MD5_HASH + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 exists so far.
	}
}
