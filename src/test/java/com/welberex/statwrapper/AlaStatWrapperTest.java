/*
 * Calls each AlaStatWrapper entry point and compares what it forwards to the two SDKs, as read
 * back from the lines logged under the FlurryAgent and Kontagent tags. Before each test, setUp
 * loads both keys from a temporary file, turns event logging back on, clears the app version and
 * empties the log. That way every test sees only the calls it makes itself. The tests cover how
 * the loaded keys decide which backends are called, how st1 and st2 categories shape the event,
 * and which user ids reach each backend.
 */
package com.welberex.statwrapper;

import android.app.Activity;

import com.welberex.TestSupport;
import com.welberex.statistics.WelberexStat;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Each call of the facade, seen in what the Flurry and Kontagent stand-ins log. */
@RunWith(RobolectricTestRunner.class)
public class AlaStatWrapperTest {
	private static final String FLURRY = "flurry_api_key=FK";
	private static final String KONTAGENT = "kontagent_api_key=KK";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Activity activity;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).get();
		TestSupport.reset(activity);
		// A loaded file replaces every key, so tests that need more keys pass all of them to keys
		// again.
		keys(FLURRY, KONTAGENT);
		// The wrapper keeps these switches between tests, so both are reset here.
		AlaStatWrapper.setEventLoggingEnabled(activity, true);
		AlaStatWrapper.setAppVersion(activity, null);
		// Cleared last, so the log holds none of the setup calls.
		ShadowLog.clear();
	}

	private void keys(String... lines) throws Exception {
		AlaStatWrapper.loadApiKeysFromFile(TestSupport.keysFile(folder.getRoot(), lines));
	}

	/**
	 * Joins the messages logged under one tag, each followed by a newline.
	 */
	private static String log(String tag) {
		StringBuilder lines = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			lines.append(item.msg).append('\n');
		}
		return lines.toString();
	}

	@Test
	public void sessionStartsAndEndsEachBackend() throws Exception {
		// A facebook id together with mode Production selects the six-argument Kontagent
		// startSession with mode production. With setAppVersion(null), the device information
		// reports 1.4.2.
		keys(FLURRY, KONTAGENT, "facebook_app_id=FB", "welberex_statwrapper_mode=Production");
		AlaStatWrapper.onStartSession(activity);
		AlaStatWrapper.onEndSession(activity);

		assertEquals("onStartSession(com.welberex.example, FK)\nonEndSession(com.welberex.example)\n", log("FlurryAgent"));
		assertEquals("startSession(KK, com.welberex.example, production, true, null, FB)\n"
				+ "sendDeviceInformation({v_maj=1.4.2})\nstopSession()\n", log("Kontagent"));
	}

	@Test
	public void sessionWithoutFacebookIdOrModeIsTest() throws Exception {
		// Without a facebook id, the four-argument startSession is used, and any mode other than
		// Production becomes test. With no Flurry key, nothing is logged under FlurryAgent.
		keys(KONTAGENT, "welberex_statwrapper_mode=staging");
		AlaStatWrapper.onStartSession(activity);

		assertTrue(log("Kontagent").startsWith("startSession(KK, com.welberex.example, test, true)\n"));
		assertEquals("", log("FlurryAgent"));
	}

	@Test
	public void plainEvent() {
		AlaStatWrapper.logEvent(activity, "LEVEL_UP");

		assertEquals("logEvent(LEVEL_UP)\n", log("FlurryAgent"));
		// Without params, Kontagent receives a null map.
		assertEquals("customEvent(LEVEL_UP, null)\n", log("Kontagent"));
	}

	@Test
	public void eventWithContiguousCategories() throws Exception {
		// The two welberex_stat keys make the wrapper pass the event to WelberexStat as well.
		keys(FLURRY, KONTAGENT, "welberex_stat_app_id=A", "welberex_stat_app_secret=S");
		TestSupport.setStatic(WelberexStat.class, "context", null); // WelberexStat ignores the event, after its copy
		Map<String, String> params = new HashMap<String, String>();
		params.put("st1", "shop");
		params.put("st2", "sword");
		params.put("v", "250");
		AlaStatWrapper.logEvent(activity, "ITEM_BOUGHT", params);

		String flurry = log("FlurryAgent");
		// Because st1 and st2 are contiguous, the Flurry event is named after the st1 value, shop.
		// The hierarchy, including the original name, goes as JSON in eventHierarchy.
		assertTrue(flurry, flurry.startsWith("logEvent(shop, {"));
		assertTrue(flurry, flurry.contains("eventHierarchy={\"st1\":\"shop\",\"st2\":\"sword\",\"eventName\":\"ITEM_BOUGHT\"}"));
		assertTrue(flurry, flurry.contains("v=250") && flurry.contains("l=null") && flurry.contains("kontagent_id="));
		assertEquals("customEvent(ITEM_BOUGHT, " + params + ")\n", log("Kontagent"));
		// The caller's map still has its three entries, so the fields added for Flurry went into a
		// copy.
		assertEquals(3, params.size());
	}

	@Test
	public void eventWithGapInCategoriesSendsData() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("st2", "sword");
		AlaStatWrapper.logEvent(activity, "ITEM_BOUGHT", params);

		// st2 without st1 breaks the chain, so the Flurry name stays ITEM_BOUGHT and Kontagent
		// gets the params as JSON under data.
		assertTrue(log("FlurryAgent").startsWith("logEvent(ITEM_BOUGHT, {"));
		assertEquals("customEvent(ITEM_BOUGHT, {data={\"st2\":\"sword\"}})\n", log("Kontagent"));
	}

	@Test
	public void revenueInCents() {
		AlaStatWrapper.revenueTracking(activity, 199);

		// Revenue is a Flurry event named REVENUE carrying AmountInCents, and it goes to
		// Kontagent's revenueTracking with no params.
		assertEquals("logEvent(REVENUE, {AmountInCents=199})\n", log("FlurryAgent"));
		assertEquals("revenueTracking(199, null)\n", log("Kontagent"));
	}

	@Test
	public void userIdReachesKontagentOnlyAsLong() throws Exception {
		keys(FLURRY, KONTAGENT, "welberex_stat_app_id=A", "welberex_stat_app_secret=S");
		// Flurry receives all three ids, but only 12345, which parses as a long, becomes the
		// Kontagent sender id.
		AlaStatWrapper.setUserId(activity, "12345");
		AlaStatWrapper.setUserId(activity, "player-one");
		AlaStatWrapper.setUserId(activity, null);

		assertEquals("setUserId(12345)\nsetUserId(player-one)\nsetUserId(null)\n", log("FlurryAgent"));
		assertEquals("setSenderId(12345)\n", log("Kontagent"));
		// WelberexStat still reports player-one after the null call.
		assertEquals("player-one", WelberexStat.getUserId(activity));
	}

	@Test
	public void loggingSwitchGatesEventsAndErrorsOnly() {
		// With logging off, Flurry is told setLogEvents(false), events and errors are dropped, and
		// revenue and sessions still go through.
		AlaStatWrapper.setEventLoggingEnabled(activity, false);
		AlaStatWrapper.logEvent(activity, "LEVEL_UP");
		AlaStatWrapper.logError(activity, "E1", "message", "Game");
		AlaStatWrapper.revenueTracking(activity, 5);
		AlaStatWrapper.onStartSession(activity);

		String flurry = log("FlurryAgent");
		assertTrue(flurry, flurry.startsWith("setLogEvents(false)\nlogEvent(REVENUE, {AmountInCents=5})\nonStartSession("));
		assertFalse(flurry, flurry.contains("LEVEL_UP") || flurry.contains("onError"));
		assertFalse(log("Kontagent").contains("LEVEL_UP"));
	}

	@Test
	public void appVersionGoesToFlurryAndKontagent() {
		// The version is set on Flurry before its session starts, and Kontagent receives it as
		// v_maj.
		AlaStatWrapper.setAppVersion(activity, "2.0");
		AlaStatWrapper.onStartSession(activity);

		assertTrue(log("FlurryAgent").startsWith("setVersionName(2.0)\n"));
		assertTrue(log("Kontagent").contains("sendDeviceInformation({v_maj=2.0})"));
	}

	@Test
	public void errorsGoToFlurry() {
		// One error carries a class name string, the other a Throwable, which Flurry logs through
		// its toString.
		AlaStatWrapper.logError(activity, "E1", "no save", "SaveGame");
		AlaStatWrapper.logError(activity, "E2", "crash", new IllegalStateException("boom"));

		assertEquals("onError(E1, no save, SaveGame)\n"
				+ "onError(E2, crash, java.lang.IllegalStateException: boom)\n", log("FlurryAgent"));
	}

	@Test
	public void keysFromAssetsThenFromCustomFile() throws Exception {
		// With no keys loaded, the keys are read from the assets welberex.properties, which lets 7
		// reach both backends.
		TestSupport.reset(activity); // back to the assets file
		AlaStatWrapper.setUserId(activity, "7");
		// An empty Flurry key leaves Flurry out, so only Kontagent receives 8.
		keys("flurry_api_key=", KONTAGENT);
		AlaStatWrapper.setUserId(activity, "8");
		// A missing file loads as no keys at all, so 9 reaches neither backend.
		AlaStatWrapper.loadApiKeysFromFile(new File(folder.getRoot(), "missing.properties"));
		AlaStatWrapper.setUserId(activity, "9");

		assertEquals("setUserId(7)\n", log("FlurryAgent"));
		assertEquals("setSenderId(7)\nsetSenderId(8)\n", log("Kontagent"));
	}
}
