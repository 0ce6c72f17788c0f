/*
 * Public entry point of the statistics client: startSession stores the app credentials and
 * application context and makes a session ID, after which logEvent either sends each event to the
 * server on a pool thread or, when offline, hands it to EventSavesManager. Sending builds a GET
 * URL from the event fields and an app-level hash; only a 204 reply counts as delivered and
 * removes any stored copy, and any other outcome stores the event for retry. Stored events are
 * resent at the next session start when a network is available.
 */
package com.welberex.statistics;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WelberexStat {

	private static final String BASE_URL = "http://logevent.stats.example/";
	private static final String EVENT_NAME_KEY = "event";
	private static final String TIMESTAMP_KEY = "timestamp";
	private static final String USER_ID_KEY = "userId";
	private static final String SESSION_ID_KEY = "sessionId";
	private static final String MD5_KEY = "md5";
	private static final int CONNECTION_TIMEOUT = 3000;
	private static final int SOCKET_TIMEOUT = 5000;
	private static final String START_SESSION_EVENT_NAME = "START_SESSION";
	private static final String END_SESSION_EVENT_NAME = "END_SESSION";
	private static final String TAG = "WelberexStat";

	/**
	 * Filled lazily from the Android ID in getUserId unless setUserId has already set a non-empty
	 * value.
	 */
	private static String UserID;
	private static String AppID = "";
	private static String AppSecret = "";
	private static String SessionID = "";
	/**
	 * Null until startSession runs; logEvent checks it and refuses events logged before a session
	 * exists.
	 */
	private static Context context = null;

	private static final ExecutorService service = Executors
			.newCachedThreadPool();

	/**
	 * Starts new session. Events that were stored locally are sent to the
	 * server if network is available.
	 * 
	 * @param context
	 *            Context.
	 * @param appID
	 *            Application ID.
	 * @param appSecret
	 *            Application Secret.
	 * */
	public static void startSession(Context context, String appID,
			String appSecret) {

		AppID = appID;
		AppSecret = appSecret;
		// The session ID is the URL-safe hash of the app ID plus the current millisecond time, so
		// a later start gives a different hash input for the same app.
		SessionID = getHash(appID + getTimeStamp());
		WelberexStat.context = context.getApplicationContext();

		// Stored events are resent only when the device is online at start. The listener runs on a
		// storage pool thread and sends them one after another there, each through the same
		// save-or-remove logic.
		if (NetworkUtils.isNetworkAvailable(context)) {
			EventSavesManager
					.loadEvents(context, new EventSavesManager.EventLoadingListener() {
						@Override
						public void onEventsLoaded(ArrayList<Event> eventList) {
							if (!eventList.isEmpty()) {
								for (Event event : eventList) {
									reportEventToServer(event.getName(),
											event.getParams(),
											event.getTimeStamp(),
											event.getSessionID());
								}
							}
						}
					});
		}

		// Logged after the reload is queued, so START_SESSION carries the new session ID while
		// resent events keep their stored IDs.
		logEvent(START_SESSION_EVENT_NAME);
	}

	/** Stops current session. */
	public static void stopSession() {
		logEvent(END_SESSION_EVENT_NAME);
	}

	/**
	 * Logs event.
	 * 
	 * @param eventName
	 *            Event name.
	 * */
	public static void logEvent(final String eventName) {
		logEvent(eventName, null);
	}

	/**
	 * Logs event with parameters.
	 * 
	 * @param eventName
	 *            Event name.
	 * @param paramsMap
	 *            Parameter map. Parameter names are map keys.
	 * */
	public static void logEvent(final String eventName,
			final Map<String, String> paramsMap) {
		// The timestamp is taken at call time, before any queuing, so it records when the event
		// was logged rather than when it was sent.
		final long timeStamp = getTimeStamp();
		if (context != null) {
			if (NetworkUtils.isNetworkAvailable(context)) {
				service.execute(new Runnable() {
					@Override
					public void run() {
						reportEventToServer(eventName, paramsMap, timeStamp, SessionID);
					}
				});
			} else {
				EventSavesManager.saveEvent(context, new Event(eventName,
						timeStamp, SessionID, paramsMap));
			}
		} else {
			Log.e(TAG, "Session has not been started! Ignoring event");
		}
	}

	private static void reportEventToServer(String eventName,
			Map<String, String> map, long timeStamp, String sessionID) {
		StringBuilder paramsStringBuilder = new StringBuilder("");

		// The event fields form one segment after AppID followed by ".log?", each written as
		// key:value; and only the event name and the param values are Uri-encoded.
		paramsStringBuilder.append(AppID)
				.append(".log?")
				.append(EVENT_NAME_KEY + ":" + Uri.encode(eventName) + ";")
				.append(TIMESTAMP_KEY + ":" + timeStamp + ";")
				.append(USER_ID_KEY + ":" + getUserId(context) + ";")
				.append(SESSION_ID_KEY + ":" + sessionID + ";");

		if (map != null) {
			for (Map.Entry<String, String> mapEntry : map.entrySet()) {

				paramsStringBuilder.append(mapEntry.getKey()
						+ ":" + Uri.encode(mapEntry.getValue())
						+ ";");
			}
		}

		StringBuilder urlStringBuilder = new StringBuilder("");

		urlStringBuilder.append(BASE_URL)
				.append(paramsStringBuilder)
				.append("&" + MD5_KEY + "="
						+ getHash(AppSecret + "/" + AppID + ".log"));

		Uri uri = Uri.parse(urlStringBuilder.toString());

		HttpGet request = new HttpGet(uri.toString());
		HttpResponse response = null;
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		HttpClient client = new DefaultHttpClient(params);

		try {
			response = client.execute(request);
		} catch (ConnectTimeoutException e) {
			Log.e(TAG, "Could not get response from server: connection timed out");

		} catch (SocketTimeoutException e) {
			Log.e(TAG, "Could not get response from server: socket timed out");
		} catch (IOException e) {
			Log.e(TAG, "Could not get response from server");
		}

		// Only status 204 counts as delivered. A null response from a failed request, or any other
		// status, saves the event again, and the hash check in storage keeps a resent event from
		// being stored twice.
		if (response == null || response.getStatusLine().getStatusCode() != HttpStatus.SC_NO_CONTENT) {
			EventSavesManager.saveEvent(context, new Event(eventName,
					timeStamp, sessionID, map));
			if (response != null) {
				StatusLine statusLine = response.getStatusLine();
				Log.e(TAG, "Got bad response from server. Status: " + statusLine.getStatusCode() 
						+ ", reason: " + statusLine.getReasonPhrase());				
			}
		} else {
			// On success any stored copy with the same fields is deleted; this is how resent
			// events leave storage.
			EventSavesManager.removeEvent(context, new Event(eventName,
					timeStamp, sessionID, map));
		}
		client.getConnectionManager().shutdown();
	}

	/** URL-safe, unpadded Base64 of the MD5 digest. */
	private static String getHash(String string) {
		return TextUtils.getBase64String(TextUtils.getMD5(string)).replace("+", "-")
				.replace("/", "_").replace("=", "");
	}

	private static long getTimeStamp() {
		return new Date().getTime();
	}

	private static String getAndroidID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Sets user ID to be used in statistic.
	 * 
	 * @param userId
	 *            User ID to use.
	 * */
	public static void setUserId(String userId) {
		UserID = userId;
	}

	/**
	 * Get User ID that will be used in statistic.
	 * 
	 * @param context
	 *            Android context.
	 * @return User ID.
	 * */
	public static String getUserId(Context context) {
		// A null or empty value falls back to the device's Android ID, which is then kept for
		// later calls.
		if (UserID == null || UserID.length() == 0) {
			setUserId(getAndroidID(context));
		}
		return UserID;
	}

}
