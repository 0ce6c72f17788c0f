package com.welberex.properties;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Api keys of the backends. The defaults come from the app's assets file welberex.properties; a
 * file given to loadPropertiesFromCustomFile replaces them. A missing file or key reads as null.
 */
public final class WelberexProperties {
	private static final String TAG = "WelberexProperties";
	private static final String DEFAULT_PROPERTIES_FILE = "welberex.properties";

	private static Properties sProperties = null;

	private WelberexProperties(){}

	public static synchronized String getProperty(Context context, String key) {
		if(sProperties == null){
			try {
				sProperties = load(context.getAssets().open(DEFAULT_PROPERTIES_FILE));
			} catch (IOException e) {
				Log.w(TAG, "No " + DEFAULT_PROPERTIES_FILE + " in assets");
				sProperties = new Properties();
			}
		}
		return sProperties.getProperty(key);
	}

	public static synchronized void loadPropertiesFromCustomFile(File file) {
		try {
			sProperties = load(new FileInputStream(file));
		} catch (IOException e) {
			Log.w(TAG, "Could not read " + file);
			sProperties = new Properties();
		}
	}

	private static Properties load(InputStream in) throws IOException {
		Properties properties = new Properties();
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		return properties;
	}
}
