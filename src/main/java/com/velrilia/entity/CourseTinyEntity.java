/*
 * Brief course data, all stored as strings: id, title, cover path, video version, duration in
 * seconds and a rest-day flag. The flag is the text "true", not a boolean, and duration must be
 * parsed before it is used as a number.
 */
package com.velrilia.entity;

/**
 * 课程简要信息：courseTiny
 */
public class CourseTinyEntity {
	private String id;
	private String title;
	/**图片相对地址*/
	private String coverSmallUrl;
	/**视频版本，本地下载以此判断是否过期*/
	private String version;
	/**秒*/
	private String duration;
	/**"true" 为休息日*/
	private String isRest;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getCoverSmallUrl() {
		return coverSmallUrl;
	}

	public String getVersion() {
		return version;
	}

	public String getDuration() {
		return duration;
	}

	public String getIsRest() {
		return isRest;
	}
}
