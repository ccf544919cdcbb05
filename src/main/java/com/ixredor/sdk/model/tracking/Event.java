package com.ixredor.sdk.model.tracking;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tracked event: a long name for people, a short name that keys it in the batch sent to the
 * server, and its attributes.
 */
public abstract class Event implements Serializable {
	private final String fullName;
	private final String name;
	private final HashMap attributes = new HashMap();

	protected Event(String fullName, String name) {
		this.fullName = fullName;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * A later call with the same key replaces the earlier value.
	 */
	public void setAttribute(String key, Object value) {
		attributes.put(key, value);
	}

	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	/**
	 * Attributes whose value is null are skipped rather than written.
	 */
	protected void putIfPresent(String key, JSONObject json) throws JSONException {
		if (attributes.get(key) != null) {
			json.put(key, attributes.get(key));
		}
	}

	/**
	 * Only the attributes go into the JSON; fullName and name appear only in toString.
	 */
	public JSONObject toJson() {
		return new JSONObject(attributes);
	}

	@Override
	public String toString() {
		return fullName + " (" + name + "): " + attributes;
	}
}
