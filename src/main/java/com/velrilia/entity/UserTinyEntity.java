/*
 * The smallest user record: id, name and a relative avatar path. Each has a getter and a setter,
 * so instances can be built or changed in code as well as parsed.
 */
package com.velrilia.entity;

/**
 * 用户最简信息
 */
public class UserTinyEntity {
	private String id;
	private String name;
	/**头像相对地址*/
	private String avatarUrl;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}
}
