/*
 * A mutable holder for one counter prompt in a timed sequence, filled through setters. value and
 * type start at -1, the "not entered" and "not reached" markers, so a fresh instance reads as
 * pending until code sets them.
 */
package com.velrilia.data.event;

import com.velrilia.util.MySerializable;

/**课程计数事件：到点弹出键盘让用户输入完成的次数
 */
public class CounterEvent implements MySerializable{
	private static final long serialVersionUID = 108L;
	/**起始时间：秒*/
	private int startTime;
	/**持续时间：秒*/
	private int duration;
	/**计数项，上报时作为targets的键*/
	private String metric;
	private String title;
	/**用户输入的值，-1为未输入*/
	private int value = -1;
	/**-1未到，1进行中，0已过*/
	private int type = -1;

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
	public String getMetric() {
		return metric;
	}
	public void setMetric(String metric) {
		this.metric = metric;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public int getValue() {
		return value;
	}
	/**
	 * Passing -1 here puts the event back to "not entered".
	 */
	public void setValue(int value) {
		this.value = value;
	}
	public int getType() {
		return type;
	}
	/**
	 * Any int is accepted. Only -1, 1 and 0 carry the meanings listed on the field, so other
	 * values fall outside every state.
	 */
	public void setType(int type) {
		this.type = type;
	}

}
