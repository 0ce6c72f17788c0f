package com.welberex.statistics;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.welberex.TestSupport;

import example.stats.LogEventServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The WelberexStat client against the stats server stand-in, and its store of unsent events. */
@RunWith(RobolectricTestRunner.class)
public class WelberexStatTest {
	private static final String APP = "game-app";
	private static final String SECRET = "game-secret";

	private Context context;
	private ConnectivityManager connectivity;
	private NetworkInfo online;
	private LogEventServer server;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		TestSupport.reset(context);
		connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Saved so a test that goes offline can later restore the original network.
		online = connectivity.getActiveNetworkInfo();
		server = new LogEventServer(APP, SECRET);
		server.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Returns only the event names, oldest timestamp first, so two rows of the same event show up
	 * as a duplicate name.
	 */
	private List<String> storedEvents() {
		List<String> names = new ArrayList<String>();
		Cursor cursor = EventDBHelper.getInstance(context).getReadableDatabase().query(EventDBHelper.EVENT_TABLE_NAME,
				null, null, null, null, null, EventDBHelper.COLUMN_EVENT_TIMESTAMP);
		while (cursor.moveToNext()) {
			names.add(cursor.getString(cursor.getColumnIndex(EventDBHelper.COLUMN_EVENT_NAME)));
		}
		cursor.close();
		return names;
	}

	@Test
	public void onlineEventReachesServerWithItsFields() throws Exception {
		// With no user id set, userId falls back to the ANDROID_ID written on the next line.
		WelberexStat.setUserId(null);
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "android-42");
		long before = System.currentTimeMillis();
		WelberexStat.startSession(context, APP, SECRET);
		Map<String, String> params = new HashMap<String, String>();
		params.put("item", "sword & shield");
		WelberexStat.logEvent("ITEM_BOUGHT", params);

		// Two events arrive: START_SESSION and ITEM_BOUGHT.
		TestSupport.await(() -> server.accepted.size() == 2);
		Map<String, String> fields = TestSupport.accepted(server, "ITEM_BOUGHT");
		assertEquals("sword & shield", fields.get("item"));
		assertEquals("android-42", fields.get("userId"));
		assertEquals(TestSupport.accepted(server, "START_SESSION").get("sessionId"), fields.get("sessionId"));
		// The timestamp is in milliseconds and is taken after startSession begins, so it cannot be
		// older than before.
		assertTrue(Long.parseLong(fields.get("timestamp")) >= before);
		// An accepted event leaves no row behind.
		assertEquals(Arrays.asList(), storedEvents());
	}

	@Test
	public void rejectedOrUnreachableEventsAreStoredOnce() throws Exception {
		// The wrong secret yields a different md5, so the server answers 403 and START_SESSION is
		// stored.
		WelberexStat.startSession(context, APP, "wrong-secret");
		TestSupport.await(() -> storedEvents().size() == 1);
		// With the server stopped, the next attempts cannot connect at all.
		server.stop();
		// The stored START_SESSION is sent again and fails again, beside the new one.
		WelberexStat.startSession(context, APP, SECRET);
		TestSupport.await(() -> storedEvents().size() == 2);
		// Leaves time for any extra copy to appear. Exactly two rows show that the resent row was
		// not stored a second time.
		Thread.sleep(500);

		assertEquals(Arrays.asList("START_SESSION", "START_SESSION"), storedEvents());
		assertTrue(server.accepted.isEmpty());
	}

	@Test
	public void offlineEventIsStoredAndSentOnceAtNextSession() throws Exception {
		// No active network makes NetworkUtils report OFFLINE, so events go straight to the table.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		WelberexStat.startSession(context, APP, SECRET);
		WelberexStat.logEvent("LEVEL_UP");
		// Two rows are stored: START_SESSION and LEVEL_UP.
		TestSupport.await(() -> storedEvents().size() == 2);
		assertTrue(server.accepted.isEmpty());

		shadowOf(connectivity).setActiveNetworkInfo(online);
		WelberexStat.startSession(context, APP, SECRET);
		// Three events reach the server: the two stored ones plus the new START_SESSION, and the
		// table is left empty.
		TestSupport.await(() -> server.accepted.size() == 3 && storedEvents().isEmpty());
		// A further session sends only its own START_SESSION, for a total of 4, so LEVEL_UP
		// arrived exactly once.
		WelberexStat.startSession(context, APP, SECRET);
		TestSupport.await(() -> server.accepted.size() == 4);
		assertEquals(1, server.accepted.stream().filter(fields -> "LEVEL_UP".equals(fields.get("event"))).count());
	}

	@Test
	public void eventBeforeSessionIsIgnored() throws Exception {
		// Without a context, WelberexStat treats the session as not started.
		TestSupport.setStatic(WelberexStat.class, "context", null);
		WelberexStat.logEvent("LEVEL_UP");

		assertEquals("Session has not been started! Ignoring event", ShadowLog.getLogsForTag("WelberexStat").get(0).msg);
	}

	@Test
	public void networkStatus() {
		assertEquals(NetworkUtils.NetworkStatus.ONLINE, NetworkUtils.getNetworkStatus(context));
		// A DISCONNECTED Wi-Fi network counts as OFFLINE, the same as having no network at all.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertEquals(NetworkUtils.NetworkStatus.OFFLINE, NetworkUtils.getNetworkStatus(context));
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals(NetworkUtils.NetworkStatus.OFFLINE, NetworkUtils.getNetworkStatus(context));
	}
}
