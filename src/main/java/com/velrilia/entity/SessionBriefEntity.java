/*
 * A conversation: the other user and the last message. lastEntry can be null, so check it before
 * reading its fields.
 */
package com.velrilia.entity;

/**
 * 私信会话
 */
public class SessionBriefEntity {
	/**对方*/
	private UserTinyEntity toUserTiny;
	/**最后一条，可为 null*/
	private LetterInfoEntity lastEntry;

	public UserTinyEntity getToUserTiny() {
		return toUserTiny;
	}

	public LetterInfoEntity getLastEntry() {
		return lastEntry;
	}
}
