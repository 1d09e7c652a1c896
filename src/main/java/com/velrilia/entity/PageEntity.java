/*
 * Paging info: the total number of pages as a string, plus a user's status object as a nested
 * UserStatusBriefEntity.
 */
package com.velrilia.entity;

/**
 * 时间轴分页信息
 */
public class PageEntity {
	private String totalPage;
	/**用户时间轴页的用户状态*/
	private UserStatusBriefEntity userStatusBrief;

	public String getTotalPage() {
		return totalPage;
	}

	public UserStatusBriefEntity getUserStatusBrief() {
		return userStatusBrief;
	}
}
