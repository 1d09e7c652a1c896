/*
 * Summary of one course record, with every value kept as a string plus a nested
 * SourceIntentEntity. All fields are set and read without checks, and toString prints every field.
 */
package com.velrilia.entity;

/**课程记录对象
 * login类属性
 */
public class RecordBriefEntity {
	/**id*/
	private String id;
	/**已完成:1 */
	private String passedNum;
	/**完成率，完成百分比*/
	private String percent;
	/**课程开始：4*/
	private String  start;
	/**课程结束:4*/
	private String end;
	/**课程完成情况 0:未开始1：进行中2：未完成3：跳过4：已完成5:意向课表*/
	private String status;
	/**消耗热量*/
	private String totalCalorie;
	/**包含信息体：如果status为5，则sourceIntent有意向课表*/
	private SourceIntentEntity sourceIntent;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getPassedNum() {
		return passedNum;
	}
	public void setPassedNum(String passedNum) {
		this.passedNum = passedNum;
	}
	/**
	 * Percent is a string, so parse it before doing arithmetic; nothing here keeps it within 0 to
	 * 100.
	 */
	public String getPercent() {
		return percent;
	}
	public void setPercent(String percent) {
		this.percent = percent;
	}
	public String getStart() {
		return start;
	}
	public void setStart(String start) {
		this.start = start;
	}
	public String getEnd() {
		return end;
	}
	public void setEnd(String end) {
		this.end = end;
	}
	public String getStatus() {
		return status;
	}
	/**
	 * Status and sourceIntent are set separately: setting status to 5 does not fill sourceIntent,
	 * so callers must still check it for null.
	 */
	public void setStatus(String status) {
		this.status = status;
	}
	public String getTotalCalorie() {
		return totalCalorie;
	}
	public void setTotalCalorie(String totalCalorie) {
		this.totalCalorie = totalCalorie;
	}
	public SourceIntentEntity getSourceIntent() {
		return sourceIntent;
	}
	public void setSourceIntent(SourceIntentEntity sourceIntent) {
		this.sourceIntent = sourceIntent;
	}
	@Override
	public String toString() {
		return "RecordBriefEntity [id=" + id + ", passedNum=" + passedNum + ", percent=" + percent + ", start=" + start
				+ ", end=" + end + ", status=" + status + ", totalCalorie=" + totalCalorie + ", sourceIntent="
				+ sourceIntent + "]";
	}
	
	
}
