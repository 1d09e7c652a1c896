package com.velrilia.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lookups over org.json that never throw. A null object, a missing key or a JSON null gives ""
 * for strings, 0 (or the given fallback) for numbers, false (or the fallback) for booleans and
 * null for objects and an empty array for arrays.
 */
public class JSONUitl {

	public static JSONObject createJSONObject(String json) {
		if (json == null) {
			return null;
		}
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			return null;
		}
	}

	public static boolean hasJSONObject(JSONObject json, String key) {
		return getJSONObject(json, key) != null;
	}

	public static JSONObject getJSONObject(JSONObject json, String key) {
		if (json == null) {
			return null;
		}
		return json.optJSONObject(key);
	}

	public static JSONObject getJSONObject(JSONArray array, int index) {
		if (array == null) {
			return null;
		}
		return array.optJSONObject(index);
	}

	/** A missing array reads as an empty one: callers loop over length() straight away. */
	public static JSONArray getJSONArray(JSONObject json, String key) {
		JSONArray array = json == null ? null : json.optJSONArray(key);
		return array == null ? new JSONArray() : array;
	}

	public static String getString(JSONObject json, String key) {
		if (json == null || json.isNull(key)) {
			return "";
		}
		return json.optString(key, "");
	}

	public static String getString(JSONArray array, int index) {
		if (array == null || array.isNull(index)) {
			return "";
		}
		return array.optString(index, "");
	}

	public static int getInt(JSONObject json, String key) {
		return getInt(json, key, 0);
	}

	public static int getInt(JSONObject json, String key, int fallback) {
		if (json == null) {
			return fallback;
		}
		return json.optInt(key, fallback);
	}

	public static boolean getBoolean(JSONObject json, String key) {
		return getBoolean(json, key, false);
	}

	public static boolean getBoolean(JSONObject json, String key, boolean fallback) {
		if (json == null) {
			return fallback;
		}
		return json.optBoolean(key, fallback);
	}
}
