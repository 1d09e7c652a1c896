/*
 * One live program: the course id, start and end times as unix-second strings, the host, and a
 * nested CousersEntity for the course detail. Every field is read-only, and the times must be
 * parsed before they can be compared.
 */
package com.velrilia.entity;

/**
 * 直播节目
 */
public class playingEntity {
	private String courseId;
	/**unix 秒*/
	private String startTime;
	/**unix 秒*/
	private String endTime;
	/**主持人*/
	private String dj;
	/**title、coverBigUrl、duration*/
	private CousersEntity courseDetail;

	public String getCourseId() {
		return courseId;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public String getDj() {
		return dj;
	}

	public CousersEntity getCourseDetail() {
		return courseDetail;
	}
}
