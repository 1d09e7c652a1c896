/*
 * A mutable holder for one timed subtitle: a start second, a duration in seconds and the text. All
 * three are set through setters with no checks. Until they are set, the ints stay 0 and the text
 * stays null.
 */
package com.velrilia.data.event;

import com.velrilia.util.MySerializable;

/**课程提示文字事件
 */
public class NoticeEvent implements MySerializable{
	private static final long serialVersionUID = 109L;
	/**起始时间：秒*/
	private int startTime;
	/**持续时间：秒*/
	private int duration;
	/**提示文字*/
	private String subTitle;

	public int getStartTime() {
		return startTime;
	}
	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}
	public int getDuration() {
		return duration;
	}
	public void setDuration(int duration) {
		this.duration = duration;
	}
	public String getSubTitle() {
		return subTitle;
	}
	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

}
