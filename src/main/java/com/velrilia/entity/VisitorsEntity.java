/*
 * Holds a visitorNum count string and a list of visiting users as UserTinyEntity; nothing here
 * ties the count to the list's size.
 */
package com.velrilia.entity;

import java.util.ArrayList;

public class VisitorsEntity {
	 private ArrayList<UserTinyEntity> userList;

	private String visitorNum;

	public String getVisitorNum() {
			return visitorNum;
		}

	public void setVisitorNum(String visitorNum) {
			this.visitorNum = visitorNum;
		}

	public ArrayList<UserTinyEntity> getUserList() {
		return userList;
	}

	public void setUserList(ArrayList<UserTinyEntity> userList) {
		this.userList = userList;
	}
	
}
