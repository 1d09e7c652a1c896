/*
 * Holds the result code as a string; compare it with "0" to detect success.
 */
package com.velrilia.entity;

/**
 * 绑定手机结果
 */
public class ErrEntity {
	/**"0" 成功，其余为错误码*/
	private String error;

	public String getError() {
		return error;
	}
}
