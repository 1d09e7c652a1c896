/*
 * A summary of the comments on one entry: the count as a string, plus the last commenter's name
 * and text. All three are read-only.
 */
package com.velrilia.entity;

/**
 * 时间轴条目的评论摘要
 */
public class CommentSnapshotEntity {
	/**评论数*/
	private String infoTotal;
	private String lastUserName;
	private String lastContent;

	public String getInfoTotal() {
		return infoTotal;
	}

	public String getLastUserName() {
		return lastUserName;
	}

	public String getLastContent() {
		return lastContent;
	}
}
