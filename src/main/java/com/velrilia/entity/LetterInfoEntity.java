/*
 * One private message: id, text, send time and sender. Every field has a setter, so a message can
 * be built or edited in code as well as parsed. timestamp is unix seconds as text, so multiply by
 * 1000 for milliseconds; for example, "1500000000" becomes 1500000000000.
 */
package com.velrilia.entity;

/**
 * 私信
 */
public class LetterInfoEntity {
	private String id;
	private String msg;
	/**unix 秒*/
	private String timestamp;
	/**发送者*/
	private UserTinyEntity userTiny;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public UserTinyEntity getUserTiny() {
		return userTiny;
	}

	public void setUserTiny(UserTinyEntity userTiny) {
		this.userTiny = userTiny;
	}
}
