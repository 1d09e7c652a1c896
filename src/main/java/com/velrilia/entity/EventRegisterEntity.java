/*
 * Holds the reward amount in fen and an expired flag. Both are strings, so they need parsing or a
 * comparison with "true".
 */
package com.velrilia.entity;

/**
 * 注册奖励活动
 */
public class EventRegisterEntity {
	/**分*/
	private String awardCoin;
	/**"true"/"false"*/
	private String expired;

	public String getAwardCoin() {
		return awardCoin;
	}

	public String getExpired() {
		return expired;
	}
}
