/*
 * Keeps events that could not be delivered in a SQLite table so they can be resent later. Each
 * public method hands its work to a shared cached thread pool and returns at once. The worker then
 * reads, inserts or deletes rows through EventDBHelper. Rows are identified by a hash of
 * Event.toString, which lets inserts skip events already stored and lets removal find the stored
 * copy. Loaded events reach the caller through EventLoadingListener on a pool thread, not on the
 * calling thread.
 */
package com.welberex.statistics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/** Manages storage of events when client cannot send them to server. */
public class EventSavesManager {

	private static final String TAG = "WelberexStatEventSavesManager";
	
	private static final Executor singleThreadExecutor = Executors
			.newSingleThreadExecutor();
	private static final Executor multipleThreadExecutor = Executors
			.newCachedThreadPool();
	private static ArrayList<Event> eventList = new ArrayList<Event>();

	private static final String EVENT_SAVES_FILE_NAME = "savedEvents";
	/**
	 * Cap on stored rows; once it is reached, writeEventToDB drops new events instead of evicting
	 * old ones.
	 */
	private static final int MAX_EVENT_SAVES_AMOUNT = 1000;

	/**
	 * Callback for loadEvents. It runs on a pool thread and gets an empty list when nothing is
	 * stored or every row failed to parse.
	 */
	public static interface EventLoadingListener {
		public void onEventsLoaded(ArrayList<Event> eventList);
	}

	/**
	 * Loads all events from database storage.
	 * 
	 * @param context
	 *            Context to load events from.
	 * @param listener
	 *            EventLoadingListener to report to.
	 * */
	public static void loadEvents(Context context,
			EventLoadingListener listener) {
		loadEventsFromDB(context, listener);
	}

	/**
	 * Saves Event to storage for later sending.
	 * 
	 * @param context
	 *            Context to save events to.
	 * @param event
	 *            Event object.
	 * */
	public static void saveEvent(Context context, Event event) {
		saveEventToDB(context, event);
	}

	/**
	 * Removes Event from storage.
	 * 
	 * @param context
	 *            Context.
	 * @param event
	 *            Event object.
	 * */
	public static void removeEvent(Context context, Event event) {
		removeEventFromDB(context, event);
	}

	private static void loadEventsFromDB(final Context context,
			final EventLoadingListener listener) {
		multipleThreadExecutor.execute(new Runnable() {
			@Override
			public void run() {
				eventList = readEventsFromDB(context);
				listener.onEventsLoaded(eventList);
			}
		});
	}

	private static void saveEventToDB(final Context context, final Event event) {
		multipleThreadExecutor.execute(new Runnable() {
			@Override
			public void run() {
				writeEventToDB(context, event);
			}
		});
	}

	private static void removeEventFromDB(final Context context,
			final Event event) {
		multipleThreadExecutor.execute(new Runnable() {
			@Override
			public void run() {
				deleteEventFromDB(context, event);
			}
		});
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<Event> readEventsFromDB(Context context) {
		ArrayList<Event> eventsList = new ArrayList<Event>();

		SQLiteDatabase db = EventDBHelper.getInstance(context).getReadableDatabase();

		// Oldest events come first, so resending follows the order in which they were logged.
		String orderBy = EventDBHelper.COLUMN_EVENT_TIMESTAMP + " ASC";

		Cursor c = db.query(EventDBHelper.EVENT_TABLE_NAME, null, null, null,
				null, null, orderBy);
		// On an empty table the cursor already counts as after the last row, so the loop below
		// runs zero times.
		c.moveToFirst();

		while (!c.isAfterLast()) {
			try {

				// Params are stored as JSON object text; each key's value is read back as a string
				// to rebuild the map.
				JSONObject jObj = new JSONObject(c.getString(c
						.getColumnIndex(EventDBHelper.COLUMN_EVENT_PARAMS)));
				HashMap<String, String> map = new HashMap<String, String>();

				Iterator<String> jObjIterator = jObj.keys();

				while (jObjIterator.hasNext()) {
					String key = jObjIterator.next();
					map.put(key, jObj.get(key).toString());
				}
				Event event = new Event(c.getString(c
						.getColumnIndex(EventDBHelper.COLUMN_EVENT_NAME)),
						c.getLong(c
								.getColumnIndex(EventDBHelper.COLUMN_EVENT_TIMESTAMP)),
						c.getString(c
								.getColumnIndex(EventDBHelper.COLUMN_EVENT_SESSION_ID)),
						map);
				eventsList.add(event);
			} catch (JSONException e) {
				Log.w(TAG,
						"Could not parse event from DataBase, skipping");
			}
			c.moveToNext();
		}
		
		c.close();

		return eventsList;
	}

	/**
	 * Synchronized so that the existence check, the row count and the insert run as one step;
	 * otherwise two pool threads could both pass the checks for the same event.
	 */
	private static synchronized void writeEventToDB(Context context, Event event) {

		SQLiteDatabase db = EventDBHelper.getInstance(context).getWritableDatabase();

		// An event with the same name, timestamp, session ID and params text hashes the same and
		// is stored only once.
		if (!eventExistsInDB(event, db)) {
			// With the cap at 1000, a table holding 999 rows accepts one more event; at 1000 rows
			// every new event is logged as a warning and dropped until rows are deleted.
			if (getTableRowsCount(db, EventDBHelper.EVENT_TABLE_NAME) < MAX_EVENT_SAVES_AMOUNT) {
				ContentValues cv = new ContentValues();

				cv.put(EventDBHelper.COLUMN_EVENT_NAME, event.getName());
				cv.put(EventDBHelper.COLUMN_EVENT_TIMESTAMP,
						event.getTimeStamp());
				cv.put(EventDBHelper.COLUMN_EVENT_SESSION_ID,
						event.getSessionID());
				cv.put(EventDBHelper.COLUMN_EVENT_PARAMS, new JSONObject(event
						.getParams()).toString());
				cv.put(EventDBHelper.COLUMN_MD5_HASH,
						TextUtils.getMD5(event.toString()));

				db.insert(EventDBHelper.EVENT_TABLE_NAME, null, cv);
			} else {
				Log.w(TAG,
						"Exceeded max event saves amount, this one and all subsequent events will be ignored");
			}
		}
	}

	private static void deleteEventFromDB(Context context, Event event) {
		SQLiteDatabase db = EventDBHelper.getInstance(context)
				.getWritableDatabase();

		// Removes rows whose stored hash equals this event's toString hash, so the event passed in
		// must carry the same fields as when it was saved; if none match, nothing is deleted.
		db.delete(EventDBHelper.EVENT_TABLE_NAME, EventDBHelper.COLUMN_MD5_HASH
				+ " = \"" + TextUtils.getMD5(event.toString()) + "\"", null);
	}

	private static int getTableRowsCount(SQLiteDatabase db, String tableName) {
		Cursor cursor = db.query(tableName, null, null, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	private static boolean eventExistsInDB(Event event, SQLiteDatabase db) {
		Cursor cursor = db.query(EventDBHelper.EVENT_TABLE_NAME, null,
				EventDBHelper.COLUMN_MD5_HASH + " = \""
						+ TextUtils.getMD5(event.toString()) + "\"", null,
				null, null, null);
		if (cursor.getCount() != 0) {
			cursor.close();
			return true;
		} else {
			cursor.close();
			return false;
		}
	}

}
