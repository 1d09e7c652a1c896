/*
 * Holds the id of the running record and the plan it came from, nested as a SourceIntentEntity.
 * Both are read-only.
 */
package com.velrilia.entity;

/**
 * 正在进行的计划记录：data.activeRecord
 */
public class ActiveRecordEntity {
	/**记录id*/
	private String id;
	private SourceIntentEntity sourceIntent;

	public String getId() {
		return id;
	}

	public SourceIntentEntity getSourceIntent() {
		return sourceIntent;
	}
}
