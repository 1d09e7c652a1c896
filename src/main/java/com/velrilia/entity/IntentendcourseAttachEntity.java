/*
 * Bundles the values attached to that notice: calorie, playId and startTime as strings, the user's
 * UserBriefEntity, and a CousersEntity course brief. toString prints all five.
 */
package com.velrilia.entity;

/**
 * 消息=》通知通知=》意向课表结束
 */
public class IntentendcourseAttachEntity {
	private String calorie;
	private String playId;
	/**
	 * Start time is a string here, whereas AudioEvent keeps its start time as an int, so parse it
	 * before comparing the two.
	 */
	private String startTime;
	private UserBriefEntity userBrief;
	/**
	 * Reuses CousersEntity, the same type DataEntity lists as courses, to hold one course brief.
	 */
	private CousersEntity courseBrief;

	public String getCalorie() {
		return calorie;
	}

	public void setCalorie(String calorie) {
		this.calorie = calorie;
	}

	public String getPlayId() {
		return playId;
	}

	public void setPlayId(String playId) {
		this.playId = playId;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public UserBriefEntity getUserBrief() {
		return userBrief;
	}

	public void setUserBrief(UserBriefEntity userBrief) {
		this.userBrief = userBrief;
	}

	public CousersEntity getCourseBrief() {
		return courseBrief;
	}

	public void setCourseBrief(CousersEntity courseBrief) {
		this.courseBrief = courseBrief;
	}

	@Override
	public String toString() {
		return "IntentendcourseAttachEntity [calorie=" + calorie + ", playId=" + playId + ", startTime=" + startTime
				+ ", userBrief=" + userBrief + ", courseBrief=" + courseBrief + "]";
	}

}
