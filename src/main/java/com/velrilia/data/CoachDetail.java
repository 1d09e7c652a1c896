/*
 * Holds a coach's profile read from a JSON object: id, intro, large cover URL, detail text, type,
 * a feed flag and a nested user brief. The constructor is the only way in. It pulls each field
 * through JSONUitl using the KEY_ constants, and the getters and setters then expose and replace
 * the stored values.
 */
package com.velrilia.data;

import com.velrilia.util.JSONUitl;
import com.velrilia.util.MySerializable;

import org.json.JSONObject;

/**
 * 教练
 */
public class CoachDetail implements MySerializable {
	/**
	 * JSON field names. KEY_ID, KEY_INTRO, KEY_COVER_BIG_URL, KEY_DETAIL, KEY_TYPE and
	 * KEY_FEEDABLE are the ones the constructor reads.
	 */
	public static final String KEY_COACH_DETAIL = "coachDetail";
	public static final String KEY_INTRO = "intro";
	public static final String KEY_COVER_BIG_URL = "coverBigUrl";
	public static final String KEY_DETAIL = "detail";
	public static final String KEY_TYPE = "type";
	public static final String KEY_FEEDABLE = "feedAble";
	
	/**
	 * Known values for the type field; the constructor stores the parsed string as it comes,
	 * without comparing it to these.
	 */
	public final static String TYPE_NORMAL = "normal";
	public final static String TYPE_CLOUD = "cloud";
	
	private static final long serialVersionUID = 111L;
	public final static String KEY_USER_ID = "userId";
	public final static String KEY_NAME = "name";
	
	public final static String KEY_ID = "id";

	private String id;
	private String intro;
	private String coverBigUrl;
	private String detail;
	/**
	 * The TYPE_NORMAL initializer is always overwritten in the constructor by whatever
	 * JSONUitl.getString yields for KEY_TYPE.
	 */
	private String type = TYPE_NORMAL;
	private UserBrief userBrief;

	private boolean feedAble;

	public CoachDetail(JSONObject coachDetailJSON) {
		id = JSONUitl.getString(coachDetailJSON, CoachDetail.KEY_ID);
		intro = JSONUitl.getString(coachDetailJSON, CoachDetail.KEY_INTRO);
		coverBigUrl = JSONUitl.getString(coachDetailJSON, CoachDetail.KEY_COVER_BIG_URL);
		detail = JSONUitl.getString(coachDetailJSON, CoachDetail.KEY_DETAIL);
		type = JSONUitl.getString(coachDetailJSON, CoachDetail.KEY_TYPE);
		// The three-argument getBoolean is given false as its default value for this flag.
		feedAble = JSONUitl.getBoolean(coachDetailJSON, CoachDetail.KEY_FEEDABLE, false);

		// A UserBrief is always constructed here from whatever JSONUitl.getJSONObject returns for
		// the literal key "userBrief"; this key has no KEY_ constant, so a rename must be made on
		// this line.
		userBrief = new UserBrief(JSONUitl.getJSONObject(coachDetailJSON, "userBrief"));
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public UserBrief getUserBrief() {
		return userBrief;
	}

	public void setUserBrief(UserBrief userBrief) {
		this.userBrief = userBrief;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCoverBigUrl() {
		return coverBigUrl;
	}

	public void setCoverBigUrl(String coverBigUrl) {
		this.coverBigUrl = coverBigUrl;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public boolean isFeedAble() {
		return feedAble;
	}

	public void setFeedAble(boolean feedAble) {
		this.feedAble = feedAble;
	}
}
