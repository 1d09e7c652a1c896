/*
 * Holds the membership expiry and trial flag as strings with getters only. onTrial must be
 * compared with "true" as text, not read as a boolean.
 */
package com.velrilia.entity;

/**
 * 会员账户：userBrief.account
 */
public class AccounEntity {
	/**会员卡到期时间*/
	private String expire;
	/**"true" 为试用*/
	private String onTrial;

	public String getExpire() {
		return expire;
	}

	public String getOnTrial() {
		return onTrial;
	}
}
