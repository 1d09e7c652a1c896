/*
 * Wraps the entry type string. Any value outside the four listed is kept as given.
 */
package com.velrilia.entity;

/**
 * 时间轴条目类型：user、intentend、intentrecord、intentendcourse
 */
public class TypeEntity {
	private String type;

	public String getType() {
		return type;
	}
}
