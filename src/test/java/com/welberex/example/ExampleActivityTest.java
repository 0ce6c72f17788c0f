package com.welberex.example;

import com.welberex.TestSupport;

import example.stats.LogEventServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Runs the example game through its lifecycle while the stats server stand-in takes its events. */
@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {
	private LogEventServer server;

	@Before
	public void setUp() throws Exception {
		// Clears loaded keys and stored events, because Robolectric keeps static state from
		// earlier tests.
		TestSupport.reset(RuntimeEnvironment.getApplication());
		// Accepts an event only when its md5 was built from this app id and secret; any other
		// request gets 403 and is not recorded.
		server = new LogEventServer("example-app", "example-secret");
		server.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void gameSessionReachesStatsServer() throws Exception {
		Robolectric.buildActivity(ExampleActivity.class).setup().pause().stop().destroy();

		// The four are START_SESSION, ITEM_BOUGHT, REVENUE and END_SESSION. They are sent from the
		// library's own threads, so the test polls for them instead of checking at once.
		TestSupport.await(() -> server.accepted.size() == 4);
		Map<String, String> bought = TestSupport.accepted(server, "ITEM_BOUGHT");
		assertEquals("shop", bought.get("st1"));
		assertEquals("250", bought.get("v"));
		assertNotNull(bought.get("kontagent_id"));
		assertEquals("199", TestSupport.accepted(server, "REVENUE").get("AmountInCents"));
		String sessionId = TestSupport.accepted(server, "START_SESSION").get("sessionId");
		// Both ends of one lifecycle share a single sessionId.
		assertEquals(sessionId, TestSupport.accepted(server, "END_SESSION").get("sessionId"));
	}
}
