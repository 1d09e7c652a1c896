/*
 * One course in a plan: id, title and duration in seconds, all strings. Parse duration before
 * doing any time arithmetic.
 */
package com.velrilia.entity;

/**
 * 训练计划中的课程
 */
public class XljhInfoItemEntity {
	private String id;
	private String title;
	/**秒*/
	private String duration;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDuration() {
		return duration;
	}
}
