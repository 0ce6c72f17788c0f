/*
 * Shows a game Activity driving AlaStatWrapper: onStart opens a session, then logs one purchase
 * with st1, st2 and v parameters and 199 cents of revenue. onStop closes the session before the
 * platform's own stop.
 */
package com.welberex.example;

import android.app.Activity;

import com.welberex.statwrapper.AlaStatWrapper;

import java.util.HashMap;
import java.util.Map;

/** A game's Activity using the library; its keys are in assets/welberex.properties. */
public class ExampleActivity extends Activity {

	@Override
	protected void onStart() {
		super.onStart();
		AlaStatWrapper.onStartSession(this);

		Map<String, String> params = new HashMap<String, String>();
		params.put(AlaStatWrapper.KEY_ST1, "shop");
		params.put(AlaStatWrapper.KEY_ST2, "sword");
		params.put(AlaStatWrapper.KEY_V, "250");
		AlaStatWrapper.logEvent(this, "ITEM_BOUGHT", params);
		AlaStatWrapper.revenueTracking(this, 199);
	}

	@Override
	protected void onStop() {
		AlaStatWrapper.onEndSession(this);
		super.onStop();
	}
}
