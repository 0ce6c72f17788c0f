/*
 * Stand-in for the Flurry SDK, not the real one: the served SDK lacks the called
 * onStartSession(Context, String) and setLogEvents. Each member writes one android.util.Log line,
 * tag FlurryAgent, with the call and its arguments, and sends nothing.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Map;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private FlurryAgent(){}

	private static void log(String call, Object... args) {
		String list = Arrays.toString(args);
		Log.i(TAG, call + "(" + list.substring(1, list.length() - 1) + ")");
	}

	public static void onStartSession(Context context, String apiKey) {
		log("onStartSession", context.getPackageName(), apiKey);
	}

	public static void onEndSession(Context context) {
		log("onEndSession", context.getPackageName());
	}

	public static void logEvent(String eventName) {
		log("logEvent", eventName);
	}

	public static void logEvent(String eventName, Map<String, String> params) {
		log("logEvent", eventName, params);
	}

	public static void setUserId(String userId) {
		log("setUserId", userId);
	}

	public static void setLogEvents(boolean logEvents) {
		log("setLogEvents", logEvents);
	}

	public static void setVersionName(String versionName) {
		log("setVersionName", versionName);
	}

	public static void onError(String errorId, String message, String errorClass) {
		log("onError", errorId, message, errorClass);
	}

	public static void onError(String errorId, String message, Throwable error) {
		log("onError", errorId, message, error);
	}
}
