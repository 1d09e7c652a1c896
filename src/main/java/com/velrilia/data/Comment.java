/*
 * Models one comment with its author brief, an optional mention target (atId and atName) and a
 * list of child comments called descents. Nothing here parses JSON: the object is filled entirely
 * through setters, and the KEY_ constants name the fields other code reads them from. Children are
 * themselves Comment objects, so replies can nest. descentTotal and hasMoreDescents are stored
 * beside the list and are never derived from its size.
 */
package com.velrilia.data;

import com.velrilia.util.MySerializable;

import java.util.ArrayList;
import java.util.List;

public class Comment implements MySerializable {
	public static final String KEY_COMMENTS = "comments";
	public static final String KEY_DESCENTS = "descents";
	public static final String KEY_DESCENT_TOTAL = "descentTotal";
	public static final String KEY_REFRESH_PAGE_TOTAL = "refreshPageTotal";
	public static final String KEY_PAGE_TOTAL_NUM = "pageTotalNum";
	
	private static final long serialVersionUID = 105L;

	public final static String KEY_ID = "id";
	public final static String KEY_CONTENT = "content";
	public final static String KEY_AT_ID = "atId";
	public final static String KEY_AT_NAME = "atName";
	public final static String KEY_POST_TIME = "postTime";
	public final static String KEY_USER_ID = "userId";
	public final static String KEY_USER_NAME = "userName";

	private String id;
	private String content;
	private String atId;
	private String atName;
	private String postTime;
	private UserBrief userBrief;

	/**
	 * Starts true, so a fresh comment reports that more descents exist even while its list is
	 * empty.
	 */
	private boolean hasMoreDescents = true;
	/**
	 * Kept apart from descents.size() with nothing here keeping the two in step, so a total of 12
	 * with 3 loaded children is a valid state.
	 */
	private int descentTotal = 0;
	/**
	 * Starts as an empty ArrayList, so getDescents returns a usable list on a fresh object.
	 */
	private List<Comment> descents = new ArrayList<Comment>();

	public int getDescentTotal() {
		return descentTotal;
	}

	public void setDescentTotal(int descentTotal) {
		this.descentTotal = descentTotal;
	}

	public boolean hasMoreDescents() {
		return hasMoreDescents;
	}

	public void setHasMoreDescents(boolean hasMoreDescents) {
		this.hasMoreDescents = hasMoreDescents;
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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAtId() {
		return atId;
	}

	public void setAtId(String atId) {
		this.atId = atId;
	}

	public String getAtName() {
		return atName;
	}

	public void setAtName(String atName) {
		this.atName = atName;
	}

	public String getPostTime() {
		return postTime;
	}

	public void setPostTime(String postTime) {
		this.postTime = postTime;
	}

	/**
	 * Returns the held list itself, so adding to it changes this comment's children directly.
	 */
	public List<Comment> getDescents() {
		return descents;
	}

	/**
	 * Replaces the list reference; passing null makes later getDescents calls return null.
	 */
	public void setDescents(List<Comment> descents) {
		this.descents = descents;
	}
	
	
}
