/*
 * Models one message parsed from a JSON object. The constructor reads each flat field through
 * JSONUitl and hands the nested userBrief object to UserBrief's own constructor. Every field is
 * set once there and only read afterwards through getters.
 */
package com.velrilia.data;

import com.velrilia.util.JSONUitl;
import com.velrilia.util.MySerializable;

import org.json.JSONObject;

/**
 * 消息（私信回复或系统消息）
 */
public class FeedDetail implements MySerializable {
	public static final String KEY_ID = "id";
	public static final String KEY_TYPE = "type";
	public static final String KEY_TITLE = "title";
	public static final String KEY_FROM = "from";
	public static final String KEY_START = "start";
	public static final String KEY_CONTENT = "content";
	public static final String KEY_REPLY_ABLE = "replyAble";
	public static final String KEY_USER_BRIEF = "userBrief";

	private static final long serialVersionUID = 116L;

	private String id;
	/**"user" 为用户消息，其余为系统消息*/
	private String type;
	private String title;
	private String from;
	/**发送时间，unix 秒*/
	private String start;
	/**内容，html*/
	private String content;
	private boolean replyAble;
	private UserBrief userBrief;

	/**
	 * A null object gives an empty feed (FeedDetailActivity builds one before the reply arrives).
	 */
	public FeedDetail(JSONObject json) {
		id = JSONUitl.getString(json, KEY_ID);
		type = JSONUitl.getString(json, KEY_TYPE);
		title = JSONUitl.getString(json, KEY_TITLE);
		from = JSONUitl.getString(json, KEY_FROM);
		// The send time stays a string here, so a caller must parse it before comparing or
		// formatting it.
		start = JSONUitl.getString(json, KEY_START);
		content = JSONUitl.getString(json, KEY_CONTENT);
		// The reply flag is read with getBoolean, so it is a real boolean, unlike the string flags
		// in the entity classes.
		replyAble = JSONUitl.getBoolean(json, KEY_REPLY_ABLE);
		// A UserBrief is always created on this line, so getUserBrief never returns null. Its
		// fields depend on what the nested lookup yields, so check those fields rather than the
		// reference.
		userBrief = new UserBrief(JSONUitl.getJSONObject(json, KEY_USER_BRIEF));
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getFrom() {
		return from;
	}

	public String getStart() {
		return start;
	}

	public String getContent() {
		return content;
	}

	public boolean isReplyAble() {
		return replyAble;
	}

	public UserBrief getUserBrief() {
		return userBrief;
	}
}
