/*
 * One conversation row: the other user, the last message, a blacklist flag and an unread count.
 * Both flags are strings. Only unread has a setter, so a screen can set it to "0" after the
 * messages are read without fetching the row again.
 */
package com.velrilia.entity;

/**
 * 私信会话列表项
 */
public class LetterListEntity {
	/**对方*/
	private UserTinyEntity toUserTiny;
	/**最后一条*/
	private LetterInfoEntity lastEntry;
	/**"true"/"false"*/
	private String inBlacklist;
	/**"0" 为无未读*/
	private String unread;

	public UserTinyEntity getToUserTiny() {
		return toUserTiny;
	}

	public LetterInfoEntity getLastEntry() {
		return lastEntry;
	}

	public String getInBlacklist() {
		return inBlacklist;
	}

	public String getUnread() {
		return unread;
	}

	public void setUnread(String unread) {
		this.unread = unread;
	}
}
