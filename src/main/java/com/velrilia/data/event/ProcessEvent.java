/*
 * A mutable holder for one timed progress segment, filled by setters. The duration is stored on
 * its own rather than worked out from startTime and endTime, so it must be set separately.
 */
package com.velrilia.data.event;

import com.velrilia.util.MySerializable;

/**课程动作进度事件
 */
public class ProcessEvent implements MySerializable{
	private static final long serialVersionUID = 110L;
	/**起始时间：秒*/
	private int startTime;
	/**结束时间：秒*/
	private int endTime;
	/**持续时间：秒*/
	private int duration;
	private String title;
	private String subTitle;
	/**2为黄色进度条，其余为蓝色*/
	private int style;

	public int getStartTime() {
		return startTime;
	}
	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}
	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}
	public int getDuration() {
		return duration;
	}
	public void setDuration(int duration) {
		this.duration = duration;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getSubTitle() {
		return subTitle;
	}
	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}
	public int getStyle() {
		return style;
	}
	/**
	 * Any int is accepted, but only 2 selects the yellow bar, so 0, 1 or any other value gives
	 * blue.
	 */
	public void setStyle(int style) {
		this.style = style;
	}

}
