/*
 * Forwards analytics calls from static entry points through one shared instance, which holds the
 * mode, the logging switch, the user id and an explicit version name between calls. Backend keys
 * are reread from WelberexProperties on every call rather than cached, so each call independently
 * decides which backends run. onStartSession resolves the mode before Kontagent starts, because
 * Kontagent receives the mode name. Events that carry a parameter map are reshaped separately for
 * each backend: WelberexStat gets a copy with the Kontagent sender id added, Flurry gets a
 * flattened map with a JSON category hierarchy, and Kontagent gets the map as is or packed into a
 * single data entry.
 */
package com.welberex.statwrapper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.welberex.properties.WelberexProperties;
import com.welberex.statistics.WelberexStat;
import com.flurry.android.FlurryAgent;
import com.kontagent.Kontagent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static facade over one lazily created instance. Each call is forwarded to WelberexStat, Flurry and
 * Kontagent independently, and each backend is used only while its keys are present and non-empty
 * in WelberexProperties.
 */
public final class AlaStatWrapper {
	/**
	 * TEST is the default; PRODUCTION is chosen only at session start, when the mode property
	 * equals "production" ignoring case, and the lowercased name becomes Kontagent's mode string.
	 */
	private enum Mode {
	    TEST, PRODUCTION
    }
	public static final String KEY_DATA = "data";
	public static final String KEY_L = "l";
	public static final String KEY_V = "v";
	/**
	 * st1, st2 and st3 form a category hierarchy from outer to inner level; l, v and data are
	 * copied through to Flurry unchanged.
	 */
	public static final String KEY_ST1 = "st1";
	public static final String KEY_ST2 = "st2";
	public static final String KEY_ST3 = "st3";
	
	private static final String KONTAGENT_VERSION_KEY = "v_maj";
	
	private static final String KEY_EVENTNAME = "eventName";
	private static final String KEY_EVENT_HIERARCHY = "eventHierarchy";
	
	private static final String KEY_KONTAGENT_SENDER_ID = "kontagent_id";
	private static final String KEY_FOR_WELBEREX_STAT_APP_ID = "welberex_stat_app_id";
	private static final String KEY_FOR_WELBEREX_STAT_APP_SECRET = "welberex_stat_app_secret";

	/**
	 * Property names looked up in WelberexProperties; a null or empty value counts as absent.
	 */
	private static final String mWelberexStatWrapperModeKeyString = "welberex_statwrapper_mode";
	private static final String mFlurryApiKeyString 			= "flurry_api_key";
	private static final String mKontagentApiKeyString 			= "kontagent_api_key";
	private static final String mFacebookAppIdString 			= "facebook_app_id";
	
	private static String TAG = "WelberexStatLib";
	
	/**
	 * Guards only the creation of sInstance in getInstance; the instance fields are read and
	 * written without it.
	 */
	private static final Object sLock = new Object();
	private static AlaStatWrapper sInstance = null;
	
	private Mode mMode = Mode.TEST;
	/**
	 * Gates both logEvent overloads and both logError overloads, but not sessions, user id or
	 * revenue calls.
	 */
	private boolean mIsLoggingEnable = true;
	private String userId = null;
	/**
	 * Set by setAppVersion; when non-empty it overrides the package manager's version in
	 * getVersionName.
	 */
	private String mVersionName = null;
	
	private AlaStatWrapper(){}
	
	private static void setMode(Mode mode){
		getInstance().nonStaticSetMode(mode);
	}
	
	private void nonStaticSetMode(Mode mode){
		mMode = mode;
	}

	public static void setUserId(Context context, String userId) {
		getInstance().nonStaticSetUserId(context, userId);
	}
	
	private void nonStaticSetUserId(Context context, String newUserId) {
		// The id is stored and passed to Flurry as given, even when null. WelberexStat only receives
		// non-null ids.
		userId = newUserId;
		if(isFlurryApiKeyExist(context)){
			FlurryAgent.setUserId(userId);
		}
		if(isKontagentApiKeyExist(context)){
			// Kontagent needs an id that parses as a long, so "12345" is passed while "abc" or ""
			// only logs a warning and Kontagent keeps its own generated id.
			if(userId != null && isLongInteger(userId)){
				Kontagent.setSenderId(userId);
			} else {
				Log.w(TAG, "Provided userId is not valid for Kontagent, auto-generated userId will be used");
			}
		}
		if(doesWelberexStatApiKeysExist(context) && userId != null){
			WelberexStat.setUserId(userId);
		}
	}
	
	/**
	 * Long.parseLong rejects empty strings, non-digits and values outside the long range, so
	 * "9223372036854775808" returns false.
	 */
	private boolean isLongInteger(String string){
		boolean result = false;
		try {
			Long.parseLong(string);
			result = true;
		} catch (NumberFormatException e){
	    }
		return result;
	}
	
	public static void setEventLoggingEnabled(Context context, boolean enableLogging){
		getInstance().nonStaticSetEventLoggingEnabled(context, enableLogging);
	}
	
	private void nonStaticSetEventLoggingEnabled(Context context, boolean enableLogging){
		mIsLoggingEnable = enableLogging;
		// WelberexStat and Kontagent are not told; for them the flag acts only through the checks
		// in this class.
		if(isFlurryApiKeyExist(context)){
			FlurryAgent.setLogEvents(mIsLoggingEnable);
		}
	}
	
	private static AlaStatWrapper getInstance(){
		synchronized (sLock) {
			if (sInstance == null){
				sInstance = new AlaStatWrapper();
			}
			return sInstance;
		}
	}
	
	/**
	 * Reads the mode at call time, so before the first onStartSession it always logs, since the
	 * mode starts as TEST.
	 */
	private static void printErrorLog(String string) {
		if(getInstance().mMode == Mode.TEST) {
			Log.e(TAG, string);
		}
	}
	
	public static void loadApiKeysFromFile(File apiKeysFile) {
		WelberexProperties.loadPropertiesFromCustomFile(apiKeysFile);
	}
	
	/**
	 * Each check rereads the property, so keys that appear or vanish between calls change which
	 * backends are used.
	 */
	private static boolean isApiKeyExist(Context context, String apiKeyName) {
		String apiValue = getApiValue(context, apiKeyName);
		return apiValue != null && !apiValue.isEmpty();
	}
	
	private static String getApiValue(Context context, String apiKeyName) {
		return WelberexProperties.getProperty(context, apiKeyName);
	}
	
	private static boolean isWelberexStatWrapperModeKeyExist(Context context) {
		return isApiKeyExist(context, mWelberexStatWrapperModeKeyString);
	}
	
	private static boolean doesWelberexStatApiKeysExist(Context context) {
		// Both the app id and the secret must be non-empty for WelberexStat to be used.
		return isApiKeyExist(context, KEY_FOR_WELBEREX_STAT_APP_ID) && isApiKeyExist(context, KEY_FOR_WELBEREX_STAT_APP_SECRET);
	}
	
	private static boolean isFlurryApiKeyExist(Context context) {
		return isApiKeyExist(context, mFlurryApiKeyString);
	}

	private static boolean isKontagentApiKeyExist(Context context) {
		return isApiKeyExist(context, mKontagentApiKeyString);
	}
	
	private static boolean isFacebookAppIdExist(Context context) {
		return isApiKeyExist(context, mFacebookAppIdString);
	}

	/**
	 * WelberexStat and Flurry start before the mode is resolved, while Kontagent starts after,
	 * because its mode string comes from mMode; a property value of "Production" yields
	 * "production".
	 */
	private void nonStaticOnStartSession(Activity activity) {
		if(doesWelberexStatApiKeysExist(activity)){
			WelberexStat.startSession(
					activity, 
					getApiValue(activity, KEY_FOR_WELBEREX_STAT_APP_ID),
					getApiValue(activity, KEY_FOR_WELBEREX_STAT_APP_SECRET));
		}
		if(isFlurryApiKeyExist(activity)){
			FlurryAgent.onStartSession(activity, getApiValue(activity, mFlurryApiKeyString));
		}
		// The existence check comes first so equalsIgnoreCase is never called on a null value.
		if(isWelberexStatWrapperModeKeyExist(activity) && getApiValue(activity, mWelberexStatWrapperModeKeyString).equalsIgnoreCase(Mode.PRODUCTION.toString())){
			setMode(Mode.PRODUCTION);
		} else{
			setMode(Mode.TEST);
		}
		
		// mMode here is the field setMode just changed, because getInstance returns this same
		// object.
		Log.d(TAG, "RRR: Mode set to: " + mMode.toString());
		
		if(isKontagentApiKeyExist(activity)) {
			// With a Facebook app id the longer overload is used, passing null and the id;
			// otherwise the four-argument form is used.
			if(isFacebookAppIdExist(activity)) {
				Kontagent.startSession(
						getApiValue(activity, mKontagentApiKeyString),
					activity,
					mMode.toString().toLowerCase(),
					true,
					null,
					getApiValue(activity, mFacebookAppIdString));	// Facebook app id
			} else {
				Kontagent.startSession(
						getApiValue(activity, mKontagentApiKeyString),
					activity,
					mMode.toString().toLowerCase(),
					true);
			}
			
			// The version is sent under v_maj; when it cannot be found, device information is
			// still sent with a null map.
			String versionName = getVersionName(activity);
			
			if(versionName != null){
				HashMap<String, String> params = new HashMap<String, String>();
				params.put(KONTAGENT_VERSION_KEY, versionName);
				Kontagent.sendDeviceInformation(params);
			} else {
				Kontagent.sendDeviceInformation(null);
			}
		}
	}

	/**
	 * An empty mVersionName falls back to the package's versionName, and the result is null if the
	 * package lookup throws; e.g. setAppVersion("") leads to the package version.
	 */
	private String getVersionName(Context context) {
		String versionName = null;
		
		if(mVersionName != null && mVersionName.length() != 0){
			versionName = mVersionName;
		} else {
			try {
				versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "Android Error: Could not get self package info!");
				e.printStackTrace();
			}
		}
		
		return versionName;
	}
	
	public static void onStartSession(Activity activity) {
		getInstance().nonStaticOnStartSession(activity);
	}
	
	/**
	 * Not gated by the logging flag; each backend stops only if its keys are present now, which
	 * may differ from when the session started.
	 */
	public static void onEndSession(Activity activity) {
		if(doesWelberexStatApiKeysExist(activity)){
			WelberexStat.stopSession();
		}
		if(isFlurryApiKeyExist(activity)){
			FlurryAgent.onEndSession(activity);
		}
		if(isKontagentApiKeyExist(activity)){
			Kontagent.stopSession();
		}
	}
	
	private void nonStaticLogEvent(Context context, String eventName) {
		if(mIsLoggingEnable){
			if(doesWelberexStatApiKeysExist(context)){
				WelberexStat.logEvent(eventName);
			}
			if(isFlurryApiKeyExist(context)){
				FlurryAgent.logEvent(eventName);
			}
			if(isKontagentApiKeyExist(context)){
				Kontagent.customEvent(eventName, null);
			}
		}
	}

	public static void logEvent(Context context, String eventName) {
		getInstance().nonStaticLogEvent(context, eventName);
	}
	
	/**
	 * The map is required to be non-null for all three backends, because each helper reads from it
	 * directly.
	 */
	private void nonStaticLogEvent(Context context, String eventName, Map<String, String> eventParams) {
		if(mIsLoggingEnable){
			if(doesWelberexStatApiKeysExist(context)){
				initWithDictionaryWelberexStat(context, eventName, eventParams);
			}
			if(isFlurryApiKeyExist(context)){
				initWithDictionaryFlurry(context, eventName, eventParams);
			}
			if(isKontagentApiKeyExist(context)){
				initWithDictionaryKontagent(eventName, eventParams);
			}
		}
	}
	public static void logEvent(Context context, String eventName, Map<String, String> eventParams){
		getInstance().nonStaticLogEvent(context, eventName, eventParams);
	}
	
	/**
	 * The amount is in US cents, sent as a decimal string to WelberexStat and Flurry. For example,
	 * 199 for $1.99 becomes "199".
	 */
	public static void revenueTracking(Context context, int amountInUSDCents) {
		getInstance().nonStaticRevenueTracking(context, amountInUSDCents);
	}
	
	/**
	 * Revenue ignores the logging flag; WelberexStat and Flurry get a REVENUE event with the cents
	 * as a string, while Kontagent gets the integer.
	 */
	private void nonStaticRevenueTracking(Context context, int amountInUSDCents) {
		if(doesWelberexStatApiKeysExist(context)){
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("AmountInCents", String.valueOf(amountInUSDCents));
			WelberexStat.logEvent("REVENUE", paramsMap);
		}
		if(isFlurryApiKeyExist(context)){
			Map<String, String> map = new HashMap<String, String>();
			map.put("AmountInCents", String.valueOf(amountInUSDCents));
			FlurryAgent.logEvent("REVENUE", map);
		}
		if(isKontagentApiKeyExist(context)){
			Kontagent.revenueTracking(amountInUSDCents, null);
		}
	}
	
	/**
	 * Works on a copy, so adding the sender id never changes the caller's map.
	 */
	private void initWithDictionaryWelberexStat(Context context, String eventName, Map<String, String> eventParams) {
		Map<String, String> eventParamsCopy = new HashMap<String, String>();
		eventParamsCopy.putAll(eventParams);
		if(isKontagentApiKeyExist(context)){
			eventParamsCopy.put(
					KEY_KONTAGENT_SENDER_ID, 
					Kontagent.getSenderId(getApiValue(context, mKontagentApiKeyString)));
		}
		WelberexStat.logEvent(eventName, eventParamsCopy);		
	}
	
	
	/**
	 * A consistent hierarchy is sent as is; otherwise the whole map is turned into JSON by
	 * JSONFactory.getJSON and sent as one data entry, e.g. {st3:"x"} without st2.
	 */
	private void initWithDictionaryKontagent(String eventName, Map<String, String> eventParams) {
		Map<String, String> tempMap = new HashMap<String, String>();
		
		if(kontagentCategoriesAreValid(eventParams)) {
			tempMap.putAll(eventParams);
		} else {
			tempMap.put(KEY_DATA, JSONFactory.getJSON(eventParams).toString());
		}
		
		Kontagent.customEvent(eventName, tempMap);
	}

	/**
	 * st3 requires st2 and st2 requires st1, so an inner level needs every outer one: {st1, st3}
	 * and {st2, st3} both fail, while {st1} or an empty map pass.
	 */
	private boolean kontagentCategoriesAreValid(Map<String, String> eventParams){
		if (eventParams.containsKey(KEY_ST3) // third level of categories is defined
				&& !eventParams.containsKey(KEY_ST2)) // but second level is not
		{
			return false;
		} else if (eventParams.containsKey(KEY_ST2) // second level is defined in categories hierarchy
				&& !eventParams.containsKey(KEY_ST1)) // but first is not
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Only l, v and data are copied as plain entries, and they are stored as null when absent; the
	 * st levels go into eventHierarchy instead.
	 */
	private void initWithDictionaryFlurry(Context context, String eventName, Map<String, String> eventParams) {
		Map<String, String> tempMap = new HashMap<String, String>();
		tempMap.put(KEY_L, eventParams.get(KEY_L));
		tempMap.put(KEY_V, eventParams.get(KEY_V));
		tempMap.put(KEY_DATA, eventParams.get(KEY_DATA));
		
		JSONObject jsonObj = new JSONObject();
		try {
			// putOpt skips null values, so missing levels are left out of the JSON instead of
			// being written as null.
			jsonObj.putOpt(KEY_ST1, eventParams.get(KEY_ST1));
			jsonObj.putOpt(KEY_ST2, eventParams.get(KEY_ST2));
			jsonObj.putOpt(KEY_ST3, eventParams.get(KEY_ST3));
			jsonObj.putOpt(KEY_EVENTNAME, eventName);
		} catch (JSONException e) {
			Log.w(TAG, "Could not create event hierarchy");
			e.printStackTrace();
		}
		
		tempMap.put(KEY_EVENT_HIERARCHY, jsonObj.toString());
		
		if(isKontagentApiKeyExist(context)){
			tempMap.put(KEY_KONTAGENT_SENDER_ID, Kontagent.getSenderId(getApiValue(context, mKontagentApiKeyString)));
		}
		
		// When st1 is present it becomes Flurry's event name; e.g. eventName "buy" with st1 "shop"
		// logs "shop" with eventHierarchy {"st1":"shop","eventName":"buy"}.
		if(eventParams.get(KEY_ST1) != null){
			FlurryAgent.logEvent(eventParams.get(KEY_ST1), tempMap);
		} else{
			FlurryAgent.logEvent(eventName, tempMap);
		}
	}

	private void nonStaticSetAppVersion(Activity activity, String versionName){
		// Kontagent picks this value up only at the next onStartSession, through getVersionName.
		mVersionName = versionName;
		if(isFlurryApiKeyExist(activity)){
			FlurryAgent.setVersionName(versionName);
		}
	}

	public static void setAppVersion(Activity activity, String versionName) {
		getInstance().nonStaticSetAppVersion(activity, versionName);
	}

	private void nonStaticLogError(Activity activity, String errorId,
			String message, String errorClass) {
		// Errors go only to Flurry, and only while logging is enabled and the Flurry key is
		// present.
		if(mIsLoggingEnable && isFlurryApiKeyExist(activity)){
			FlurryAgent.onError(errorId, message, errorClass);
		}
	}

	public static void logError(Activity activity, String errorId,
			String message, String errorClass) {
		getInstance().nonStaticLogError(activity, errorId, message, errorClass);
	}
	
	private void nonStaticLogError(Activity activity, String errorId, String message, Throwable error){
		if(mIsLoggingEnable && isFlurryApiKeyExist(activity)){
			FlurryAgent.onError(errorId, message, error);
		}
	}

	public static void logError(Activity activity, String errorId, String message, Throwable error){
		getInstance().nonStaticLogError(activity, errorId, message, error);
	}

}
