/*
 * Wraps a single string, the comment type, with a getter and no setter.
 */
package com.velrilia.entity;

/**
 * 计划课表的评论类型：data.birthType
 */
public class BirthTypeEntity {
	private String birthType;

	public String getBirthType() {
		return birthType;
	}
}
