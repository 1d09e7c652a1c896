/*
 * Represents one course parsed from a JSON object: title, covers, level, place, duration, status,
 * goals, a coach and maps of instruments and goals. The JSON constructor reads each field through
 * JSONUitl and converts continueTime from a seconds string to milliseconds. It also builds a
 * CoachDetail from the nested coach object and flattens the instruments and goals objects into
 * string maps via getMap. The no-argument constructor leaves every field at its Java default for
 * callers that fill it through setters. date and isDownLoad are never read from JSON and change
 * only through their setters.
 */
package com.velrilia.data;

import com.velrilia.util.JSONUitl;
import com.velrilia.util.MySerializable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 课程
 */
public class Course implements MySerializable {
	public static final String KEY_ID = "id";
	public static final String KEY_TITLE = "title";
	public static final String KEY_NUM = "visitorNum";

	public static final String KEY_COVERBIGURL = "coverBigUrl";
	public static final String KEY_COVERSMALLURL = "coverSmallUrl";

	public static final String KEY_LEVEL = "level";
	public static final String KEY_LEVELNAME = "levelName";

	public static final String KEY_PLACE = "place";
	public static final String KEY_PLACENAME = "placeName";

	public static final String KEY_DURATION = "duration";

	public static final String KEY_ISTODAY = "isToday";

	public static final String KEY_STATUS = "status";

	public static final String KEY_CONTINUETIME = "continueTime";

	public static final String KEY_X = "x";

	public static final String KEY_INSTRUMENTS = "instruments";

	public static final String KEY_COACH = "coach";

	public static final String KEY_GOALS = "goals";

	public static final String KEY_USER_ID = "userId";

	public static final String KEY_INTRO = "intro";

	public static final String KEY_NAME = "name";

	public static final String KEY_ISREST = "isRest";
	public static final String KEY_VERSION = "version";
	public static final String KEY_REPLAY_ID = "replayId";

	// 基础目标
	public static final String KEY_BIG_GOAL = "bigGoal";
	public static final String KEY_BIG_GOAL_NAME = "bigGoalName";

	public static final long serialVersionUID = 104L;
	private String id;
	private String date;
	private String coverBigUrl;
	private String coverSmallUrl;
	private String title;
	private String visitorNum;
	private String level;
	private String levelName;
	private String place;
	private String placeName;

	private String duration;

	private boolean isToday;

	private String status;
	/**
	 * In milliseconds; stays 0 unless the JSON holds a positive whole number of seconds that fits
	 * in an int.
	 */
	private long continueTime;
	private String x;
	private String replayId;
	private String isDownLoad;
	private CoachDetail coachDetail;
	/**
	 * Both maps are non-null after the JSON constructor because getMap always returns a HashMap,
	 * but null after the no-argument constructor.
	 */
	private Map<String, String> instruments;
	private Map<String, String> goals;
	private String version;
	private String isRest;
	private String bigGoal;// 基础目标
	private String bigGoalName;// 基础目标

	/**
	 * Leaves every reference field null, continueTime at 0 and isToday false.
	 */
	public Course() {
		super();
	}

	public Course(JSONObject course) {
		super();
		setId(JSONUitl.getString(course, Course.KEY_ID));
		setTitle(JSONUitl.getString(course, Course.KEY_TITLE));
		setVisitorNum(JSONUitl.getString(course, Course.KEY_NUM));

		setLevel(JSONUitl.getString(course, Course.KEY_LEVEL));
		setLevelName(JSONUitl.getString(course, Course.KEY_LEVELNAME));

		setCoverBigUrl(JSONUitl.getString(course, Course.KEY_COVERBIGURL));
		setCoverSmallUrl(JSONUitl.getString(course, Course.KEY_COVERSMALLURL));

		setPlace(JSONUitl.getString(course, Course.KEY_PLACE));
		setPlaceName(JSONUitl.getString(course, Course.KEY_PLACENAME));

		setDuration(JSONUitl.getString(course, Course.KEY_DURATION));

		// Uses the two-argument getBoolean, unlike CoachDetail's feed flag, which passes an
		// explicit false default.
		setToday(JSONUitl.getBoolean(course, Course.KEY_ISTODAY));

		setStatus(JSONUitl.getString(course, Course.KEY_STATUS));
		setIsRest(JSONUitl.getString(course, Course.KEY_ISREST));
	
		setReplayId(JSONUitl.getString(course, Course.KEY_REPLAY_ID));

		setBigGoal(JSONUitl.getString(course, Course.KEY_BIG_GOAL));
		setBigGoalName(JSONUitl.getString(course, Course.KEY_BIG_GOAL_NAME));
		
		setVersion(JSONUitl.getString(course, Course.KEY_VERSION));
		// The value is fetched as a string and converted to a number here, not by JSONUitl.
		String continueTimeStr = JSONUitl.getString(course, Course.KEY_CONTINUETIME);
		if (continueTimeStr != null) {
			try {
				// seconds from the server, stored in milliseconds
				long continueTime = Integer.valueOf(continueTimeStr);
				// Zero and negative values skip the setter, so continueTime keeps its starting
				// value of 0.
				if (continueTime > 0)
					setContinueTime(continueTime * 1000);
			} catch (Exception e) {
			}
		}

		// A CoachDetail is built from whatever JSONUitl.getJSONObject returns for the coach key,
		// so once this constructor finishes, coachDetail is never null.
		setCoachDetail(new CoachDetail(JSONUitl.getJSONObject(course, Course.KEY_COACH)));
		setX(JSONUitl.getString(course, Course.KEY_X));

		// The same local json variable is reused for the goals object once the instruments map is
		// built.
		JSONObject json = JSONUitl.getJSONObject(course, Course.KEY_INSTRUMENTS);

		setInstruments(getMap(json));

		json = JSONUitl.getJSONObject(course, Course.KEY_GOALS);
		setGoals(getMap(json));
	}

	/**
	 * Copies each top-level key of json into a new HashMap, with each value as JSONUitl.getString
	 * renders it. A null or empty object gives an empty map, never null. For example,
	 * {"a":1,"b":"x"} gives two entries, keyed "a" and "b".
	 */
	private Map<String, String> getMap(JSONObject json) {
		Map<String, String> map = new HashMap<String, String>();
		if (json != null && json.length() > 0) {
			Iterator<String> jsonIterator = json.keys();
			while (jsonIterator.hasNext()) {
				String key = jsonIterator.next();
				map.put(key, JSONUitl.getString(json, key));
			}
		}
		return map;
	}

	public String getIsRest() {
		return isRest;
	}

	public void setIsRest(String isRest) {
		this.isRest = isRest;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getCoverSmallUrl() {
		return coverSmallUrl;
	}

	public void setCoverSmallUrl(String coverSmallUrl) {
		this.coverSmallUrl = coverSmallUrl;
	}

	public CoachDetail getCoachDetail() {
		return coachDetail;
	}

	public void setCoachDetail(CoachDetail coachDetail) {
		this.coachDetail = coachDetail;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getVisitorNum() {
		return visitorNum;
	}

	public void setVisitorNum(String visitorNum) {
		this.visitorNum = visitorNum;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getLevelName() {
		return levelName;
	}

	public void setLevelName(String levelName) {
		this.levelName = levelName;
	}

	public Map<String, String> getInstruments() {
		return instruments;
	}

	public void setInstruments(Map<String, String> instruments) {
		this.instruments = instruments;
	}

	public Map<String, String> getGoals() {
		return goals;
	}

	public void setGoals(Map<String, String> goals) {
		this.goals = goals;
	}

	public String getCoverBigUrl() {
		return coverBigUrl;
	}

	public void setCoverBigUrl(String coverBigUrl) {
		this.coverBigUrl = coverBigUrl;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public String getPlaceName() {
		return placeName;
	}

	public void setPlaceName(String placeName) {
		this.placeName = placeName;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public boolean isToday() {
		return isToday;
	}

	public void setToday(boolean isToday) {
		this.isToday = isToday;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Returns milliseconds, not the seconds sent in the JSON.
	 */
	public long getContinueTime() {
		return continueTime;
	}

	public void setContinueTime(long continueTime) {
		this.continueTime = continueTime;
	}

	public String getX() {
		return x;
	}

	public void setX(String x) {
		this.x = x;
	}

	public String getReplayId() {
		return replayId;
	}

	public void setReplayId(String replayId) {
		this.replayId = replayId;
	}

	public String getIsDownLoad() {
		return isDownLoad;
	}

	public void setIsDownLoad(String isDownLoad) {
		this.isDownLoad = isDownLoad;
	}

	public String getBigGoal() {
		return bigGoal;
	}

	public void setBigGoal(String bigGoal) {
		this.bigGoal = bigGoal;
	}

	public String getBigGoalName() {
		return bigGoalName;
	}

	public void setBigGoalName(String bigGoalName) {
		this.bigGoalName = bigGoalName;
	}
	
	

}
