/*
 * Check recordId for an empty value to tell a failed plan choice from a successful one.
 */
package com.velrilia.entity;

/**
 * 选择计划后的记录id
 */
public class RecordIdEntity {
	/**失败时为空*/
	private String recordId;

	public String getRecordId() {
		return recordId;
	}
}
