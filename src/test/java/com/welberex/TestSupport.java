package com.welberex;

import android.content.Context;

import com.welberex.properties.WelberexProperties;
import com.welberex.statistics.EventDBHelper;

import example.stats.LogEventServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** Robolectric keeps the library's static state between tests: each test starts from the defaults. */
public final class TestSupport {

	public static void reset(Context context) throws Exception {
		setStatic(WelberexProperties.class, "sProperties", null);
		EventDBHelper.getInstance(context).getWritableDatabase().delete(EventDBHelper.EVENT_TABLE_NAME, null, null);
	}

	public static void setStatic(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** The fields of the event that the stats server stand-in accepted under that name. */
	public static Map<String, String> accepted(LogEventServer server, String event) {
		for (Map<String, String> fields : server.accepted) {
			if (event.equals(fields.get("event"))) {
				return fields;
			}
		}
		throw new AssertionError(event + " not accepted: " + server.accepted);
	}

	/** Waits up to ten seconds for work done on the library's own threads. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	public static File keysFile(File dir, String... lines) throws IOException {
		File file = new File(dir, "keys.properties");
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(String.join("\n", lines));
		}
		return file;
	}
}
