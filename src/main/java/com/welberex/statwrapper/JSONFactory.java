/*
 * Wraps a string map in an org.json JSONObject, one key per entry.
 */
package com.welberex.statwrapper;

import java.util.Map;

import org.json.JSONObject;

public final class JSONFactory {

	private JSONFactory(){}

	public static JSONObject getJSON(Map<String, String> map) {
		return new JSONObject(map);
	}
}
