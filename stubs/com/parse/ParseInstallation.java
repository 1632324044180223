/*
 * Stand-in for Parse's installation object: it keeps the fields the app puts on it; saving
 * reaches no server.
 */
package com.parse;

import java.util.HashMap;
import java.util.Map;

public class ParseInstallation {

	private static final ParseInstallation CURRENT = new ParseInstallation();
	private final Map<String, Object> fields = new HashMap<String, Object>();

	public static ParseInstallation getCurrentInstallation() {
		return CURRENT;
	}

	public void put(String key, Object value) {
		fields.put(key, value);
	}

	public String getString(String key) {
		Object value = fields.get(key);
		return value == null ? null : value.toString();
	}

	public void saveInBackground() {
	}
}
