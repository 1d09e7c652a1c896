/*
 * Wraps a list of tag strings. getTags returns the stored list itself, not a copy.
 */
package com.velrilia.entity;

import java.util.ArrayList;

/**
 * 课程库列表项的标签
 */
public class csEntity {
	/**如 "new"*/
	private ArrayList<String> tags;

	public ArrayList<String> getTags() {
		return tags;
	}
}
