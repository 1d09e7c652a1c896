/*
 * One list entry: a record id and its date, with the date kept as a unix-seconds string.
 */
package com.velrilia.entity;

/**
 * 体测记录列表项
 */
public class BuildFromListEntity {
	private String recordId;
	/**unix 秒*/
	private String date;

	public String getRecordId() {
		return recordId;
	}

	public String getDate() {
		return date;
	}
}
