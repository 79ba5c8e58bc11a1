package com.renrebex.papersclientandroid.tools;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Null-safe JSON reads: a null object, a missing key or bad JSON gives null, 0 or false, never a
 * throw.
 */
public class JsonUtils {

	public static JSONObject jsonObject(String str) {
		if (str == null) {
			return null;
		}
		try {
			return new JSONObject(str);
		} catch (Exception e) {
			return null;
		}
	}

	public static JSONObject jsonObject(JSONObject json, String key) {
		return json == null ? null : json.optJSONObject(key);
	}

	public static JSONArray jsonArray(JSONObject json, String key) {
		return json == null ? null : json.optJSONArray(key);
	}

	public static int intObject(JSONObject json, String key) {
		return json == null ? 0 : json.optInt(key, 0);
	}

	/** null when the key is missing or its value is JSON null; numbers come back as text. */
	public static String stringObject(JSONObject json, String key) {
		if (json == null || json.isNull(key)) {
			return null;
		}
		return json.optString(key);
	}

	public static boolean boolObject(JSONObject json, String key) {
		return json != null && json.optBoolean(key, false);
	}
}
