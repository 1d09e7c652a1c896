/*
 * Groups the two event lists of a play source, ProcessEntity steps and NoticeEntity notices;
 * PlaySourcesEntity nests it as events.
 */
package com.velrilia.entity;

import java.util.ArrayList;

public class EventsEntity {
	 private ArrayList<ProcessEntity> process;

	private ArrayList<NoticeEntity> notice;

	public ArrayList<ProcessEntity> getProcess() {
		return process;
	}

	public void setProcess(ArrayList<ProcessEntity> process) {
		this.process = process;
	}

	public ArrayList<NoticeEntity> getNotice() {
		return notice;
	}

	public void setNotice(ArrayList<NoticeEntity> notice) {
		this.notice = notice;
	}
	
}
