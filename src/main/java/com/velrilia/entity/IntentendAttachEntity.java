/*
 * An attachment that holds only the plan its entry belongs to, as a SourceIntentEntity.
 */
package com.velrilia.entity;

/**
 * 时间轴计划开始/完成条目的附件
 */
public class IntentendAttachEntity {
	private SourceIntentEntity sourceIntent;

	public SourceIntentEntity getSourceIntent() {
		return sourceIntent;
	}
}
