/*
 * A chat room token paired with the user id it belongs to. Both are read-only.
 */
package com.velrilia.entity;

/**
 * 聊天室 token
 */
public class LiveTokenEntity {
	private String token;
	private String userId;

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}
}
