/*
 * Builds a Report from one report JSON object in three steps: the user brief, the record detail
 * and the target reports. The isMe and ending flags are read first. putRecordDetail fills the most
 * fields: plain string fields, two ints that default to 0, a source intent map, and three nested
 * maps (before targets, after targets and compares). For each nested entry it keeps only the inner
 * value. putTargetReports turns each entry of targetReports into a map holding the key as name,
 * its value and its x.
 */
package com.velrilia.parse;

import com.velrilia.data.Report;
import com.velrilia.util.JSONUitl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ParseReport {
	/**
	 * The constants serve twice: as keys read from the JSON, and as keys in the maps stored on the
	 * Report.
	 */
	public static final String KEY_NAME = "name";
	public static final String KEY_VALUE = "value";
	public static final String KEY_X = "x";
	public static final String KEY_ENDING = "ending";
	public static final String KEY_ISME = "isMe";
	public static final String KEY_USER_BRIEF = "userBrief";
	public static final String KEY_RECORD_DETAIL = "recordDetail";
	public static final String KEY_TARGET_REPORTS = "targetReports";

	public static final String KEY_ID = "id";
	public static final String KEY_TITLE = "title";
	public static final String KEY_PASSED_NUM = "passedNum";
	public static final String KEY_PERCENT = "percent";
	/**
	 * The short JSON names bePhoto and afPhoto are also used as the keys in the record detail map.
	 */
	public static final String KEY_BEFORE_PHOTO = "bePhoto";
	public static final String KEY_AFTER_PHOTO = "afPhoto";
	public static final String KEY_COVER_SMALL_URL = "coverSmallUrl";
	public static final String KEY_SOURCE_INTENT = "sourceIntent";
	public static final String KEY_STATUS = "status";
	public static final String KEY_START = "start";
	public static final String KEY_END = "end";
	public static final String KEY_BEFORE_TARGETS = "beTargets";
	public static final String KEY_AFTER_TARGETS = "afTargets";
	public static final String KEY_COMPARES = "compares";

	private JSONObject json;

	public ParseReport(JSONObject json) {
		this.json = json;
	}

	/**
	 * Each helper gets its own sub-object, looked up by key from the top-level JSON.
	 */
	public Report getReport() {
		Report report = new Report();
		report.setMe(JSONUitl.getBoolean(this.json, KEY_ISME));
		report.setEnding(JSONUitl.getBoolean(this.json, KEY_ENDING));
		putUserBrief(report, JSONUitl.getJSONObject(this.json, KEY_USER_BRIEF));
		putRecordDetail(report, JSONUitl.getJSONObject(this.json, KEY_RECORD_DETAIL));
		// Unlike the other two helpers, this one returns the list, and the setter call here stores
		// it.
		report.setTargetReports(putTargetReports(report, JSONUitl.getJSONObject(this.json, KEY_TARGET_REPORTS)));
		return report;
	}

	private void putUserBrief(Report report, JSONObject json) {
		Map<String, String> userBrief = new HashMap<String, String>();
		// The user brief map always has exactly two keys, id and name, holding whatever getString
		// returns for each.
		userBrief.put(KEY_ID, JSONUitl.getString(json, KEY_ID));
		userBrief.put(KEY_NAME, JSONUitl.getString(json, KEY_NAME));
		report.setUserBrief(userBrief);
	}

	private void putRecordDetail(Report report, JSONObject json) {
		Map<String, String> recordDetail = new HashMap<String, String>();
		recordDetail.put(KEY_BEFORE_PHOTO, JSONUitl.getString(json, KEY_BEFORE_PHOTO));
		recordDetail.put(KEY_AFTER_PHOTO, JSONUitl.getString(json, KEY_AFTER_PHOTO));
		recordDetail.put(KEY_ID, JSONUitl.getString(json, KEY_ID));
		recordDetail.put(KEY_END, JSONUitl.getString(json, KEY_END));
		recordDetail.put(KEY_START, JSONUitl.getString(json, KEY_START));
		recordDetail.put(KEY_STATUS, JSONUitl.getString(json, KEY_STATUS));
		report.setRecordDetail(recordDetail);

		// An explicit default of 0 is passed here, while the x read in putTargetReports uses the
		// overload without one.
		report.setPassedNum(JSONUitl.getInt(json, KEY_PASSED_NUM,0));
		report.setPercent(JSONUitl.getInt(json, KEY_PERCENT, 0));

		JSONObject sourceTntentJson = JSONUitl.getJSONObject(json, KEY_SOURCE_INTENT);
		Map<String, String> sourceIntent = new HashMap<String, String>();
		sourceIntent.put(KEY_ID, JSONUitl.getString(sourceTntentJson, KEY_ID));
		sourceIntent.put(KEY_TITLE, JSONUitl.getString(sourceTntentJson, KEY_TITLE));
		sourceIntent.put(KEY_COVER_SMALL_URL,
				JSONUitl.getString(sourceTntentJson, KEY_COVER_SMALL_URL));
		report.setSourceIntent(sourceIntent);

		// For example, {"weight":{"value":"60"}} gives a map entry weight -> "60". Any other
		// fields inside the inner object are dropped.
		JSONObject beTargetsJson = JSONUitl.getJSONObject(json, KEY_BEFORE_TARGETS);
		Map<String, String> beTargets = new HashMap<String, String>();
		// The map is a HashMap, so the key order of the JSON is not kept.
		Iterator<String> btKeys = beTargetsJson.keys();
		while (btKeys.hasNext()) {
			String btKey = btKeys.next();
			JSONObject target = JSONUitl.getJSONObject(beTargetsJson, btKey);
			String value = JSONUitl.getString(target, KEY_VALUE);
			beTargets.put(btKey, value);
		}
		report.setBeTargets(beTargets);

		// Same reduction as the before targets, applied to afTargets.
		JSONObject afTargetsJson = JSONUitl.getJSONObject(json, KEY_AFTER_TARGETS);
		Map<String, String> afTargets = new HashMap<String, String>();
		Iterator<String> afKeys = afTargetsJson.keys();
		while (afKeys.hasNext()) {
			String afKey = afKeys.next();
			JSONObject target = JSONUitl.getJSONObject(afTargetsJson, afKey);
			String value = JSONUitl.getString(target, KEY_VALUE);
			afTargets.put(afKey, value);
		}
		report.setAfTargets(afTargets);

		// Compares are reduced the same way, to key -> inner value.
		JSONObject comparesJson = JSONUitl.getJSONObject(json, KEY_COMPARES);
		Map<String, String> compares = new HashMap<String, String>();
		Iterator<String> cKeys = comparesJson.keys();
		while (cKeys.hasNext()) {
			String cKey = cKeys.next();
			JSONObject target = JSONUitl.getJSONObject(comparesJson, cKey);
			String value = JSONUitl.getString(target, KEY_VALUE);
			compares.put(cKey, value);
		}
		report.setCompares(compares);
	}

	/**
	 * Returns one map per key of the targetReports object. For example,
	 * {"waist":{"value":"70","x":3}} becomes {name:"waist", value:"70", x:3}.
	 */
	private List<Map<String, Object>> putTargetReports(Report report, JSONObject json) {
		List<Map<String, Object>> targetReports = new ArrayList<Map<String, Object>>();
		Iterator<String> keys = json.keys();
		// List order follows the order that keys() yields, and each key becomes its own item.
		while (keys.hasNext()) {
			String key = keys.next();
			JSONObject target = JSONUitl.getJSONObject(json, key);
			String value = JSONUitl.getString(target, KEY_VALUE);
			int x = JSONUitl.getInt(target, KEY_X);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(KEY_NAME, key);
			map.put(KEY_VALUE, value);
			// x is stored as an Integer object in the map, while name and value are stored as
			// Strings.
			map.put(KEY_X, x);
			targetReports.add(map);
		}
		return targetReports;
	}
}
