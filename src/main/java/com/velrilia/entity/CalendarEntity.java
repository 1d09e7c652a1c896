/*
 * One day of a month calendar: the date string, the live-course flag, and the playingEntity items
 * for that day's live courses.
 */
package com.velrilia.entity;

import java.util.ArrayList;

/**月历对象
 */
public class CalendarEntity {
	/**日期*/
    private String date;
    /**是否有直播课程*/
//    0：无直播课程 1：有直播课程 -1:直播课程进行中
    private String hasLive;
    /**直播课程播放对象列表*/
    private ArrayList<playingEntity> entry;
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	/**
	 * Returns the flag text unparsed, so callers match on the string codes listed at the field.
	 */
	public String getHasLive() {
		return hasLive;
	}
	public void setHasLive(String hasLive) {
		this.hasLive = hasLive;
	}
	public ArrayList<playingEntity> getEntry() {
		return entry;
	}
	public void setEntry(ArrayList<playingEntity> entry) {
		this.entry = entry;
	}
	
}
