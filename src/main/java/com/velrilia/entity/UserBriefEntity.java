/*
 * Basic user info for display: id, name, relative avatar path, gender and an expert flag, all
 * strings. Compare gender and isExpert as text, for example with "male" or "true".
 */
package com.velrilia.entity;

/**
 * 用户简单信息
 */
public class UserBriefEntity {
	private String id;
	private String name;
	/**头像相对地址*/
	private String avatarUrl;
	/**male/female*/
	private String gender;
	/**"true"/"false"*/
	private String isExpert;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public String getGender() {
		return gender;
	}

	public String getIsExpert() {
		return isExpert;
	}
}
