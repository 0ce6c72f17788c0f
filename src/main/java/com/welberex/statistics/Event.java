/*
 * Holds one statistics event: its name, millisecond timestamp, session ID and string parameters.
 * Its toString output serves as the event's identity, because the storage code hashes it to find,
 * skip or delete matching rows.
 */
package com.welberex.statistics;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Event implements Serializable {

	private static final long serialVersionUID = -4203147168010325416L;
	
	private String name = "";
	private long timeStamp = 0;
	private Map<String, String> params = new HashMap<String, String>();
	private String sessionID = "";

	public Event(String eventName, long timeStamp, String sessionID,
			Map<String, String> params) {
		this.name = eventName;
		this.timeStamp = timeStamp;
		this.sessionID = sessionID;
		// A null params argument keeps the empty map, so getParams and toString never see null
		// after construction.
		if (params != null) {
			this.params = params;
		}
	}
	
	public String getName() {
		return name;
	}

	public Map<String, String> getParams() {
		if (params == null) {
			params = new HashMap<String, String>();
		}
		return params;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	@Override
	public String toString() {
		return new StringBuilder().append(getName()).append(", ")
				.append(getTimeStamp()).append(", ").append(getSessionID())
				.append(", ").append(getParams().toString()).toString();
	}

	public String getSessionID() {
		return sessionID;
	}

}
