/*
 * The id and title of the plan a record belongs to, both read-only.
 */
package com.velrilia.entity;

/**
 * 记录所属的训练计划
 */
public class SourceIntentEntity {
	private String id;
	private String title;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
}
