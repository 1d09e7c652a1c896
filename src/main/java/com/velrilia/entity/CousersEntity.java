/*
 * Course data shared by several screens, stored mostly as read-only strings. Only continueTime and
 * replayId have setters, so those two can be updated after parsing. The type nests another
 * CousersEntity as the rest-day recommendation, so the structure is recursive.
 */
package com.velrilia.entity;

/**
 * 课程：首页课程列表、时间轴课程、直播课程详情
 */
public class CousersEntity {
	private String id;
	private String title;
	private String levelName;
	/**秒*/
	private String duration;
	/**图片相对地址*/
	private String coverBigUrl;
	/**"false" 或续播的秒数*/
	private String continueTime;
	/**"true" 为休息日*/
	private String isRest;
	private String replayId;
	private String version;
	private String x;
	/**休息日推荐的课程*/
	private CousersEntity restRecommendCourse;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getLevelName() {
		return levelName;
	}

	public String getDuration() {
		return duration;
	}

	public String getCoverBigUrl() {
		return coverBigUrl;
	}

	public String getContinueTime() {
		return continueTime;
	}

	/**
	 * The field holds either "false" or a number of seconds as text. Keep to those two forms so
	 * the field's meaning still holds.
	 */
	public void setContinueTime(String continueTime) {
		this.continueTime = continueTime;
	}

	public String getIsRest() {
		return isRest;
	}

	public String getReplayId() {
		return replayId;
	}

	public void setReplayId(String replayId) {
		this.replayId = replayId;
	}

	public String getVersion() {
		return version;
	}

	public String getX() {
		return x;
	}

	public CousersEntity getRestRecommendCourse() {
		return restRecommendCourse;
	}
}
