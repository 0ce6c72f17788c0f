/*
 * Stand-in for the Kontagent SDK, which no registry serves. Each member writes one android.util.Log
 * line, tag Kontagent, with the call and its arguments, and sends nothing. getSenderId gives the id
 * set by setSenderId, else one generated once.
 */
package com.kontagent;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

public final class Kontagent {
	private static final String TAG = "Kontagent";

	private static String sSenderId = null;

	private Kontagent(){}

	private static void log(String call, Object... args) {
		String list = Arrays.toString(args);
		Log.i(TAG, call + "(" + list.substring(1, list.length() - 1) + ")");
	}

	public static void startSession(String apiKey, Context context, String mode, boolean flag) {
		log("startSession", apiKey, context.getPackageName(), mode, flag);
	}

	public static void startSession(String apiKey, Context context, String mode, boolean flag,
			String extra, String facebookAppId) {
		log("startSession", apiKey, context.getPackageName(), mode, flag, extra, facebookAppId);
	}

	public static void stopSession() {
		log("stopSession");
	}

	public static void sendDeviceInformation(Map<String, String> params) {
		log("sendDeviceInformation", params);
	}

	public static void customEvent(String eventName, Map<String, String> params) {
		log("customEvent", eventName, params);
	}

	public static void revenueTracking(int amountInCents, Map<String, String> params) {
		log("revenueTracking", amountInCents, params);
	}

	public static synchronized void setSenderId(String senderId) {
		sSenderId = senderId;
		log("setSenderId", senderId);
	}

	public static synchronized String getSenderId(String apiKey) {
		if (sSenderId == null) {
			sSenderId = UUID.randomUUID().toString();
		}
		return sSenderId;
	}
}
