/*
 * One plan in a list: id, title, two small cover paths, a day count and a preview video address.
 * All are read-only strings. The two covers are separate values, so neither can be worked out from
 * the other.
 */
package com.velrilia.entity;

/**
 * 训练计划列表项
 */
public class IntentsEntity {
	private String id;
	private String title;
	private String coverSmallUrl;
	private String coverSmall2Url;
	private String days;
	/**预览视频地址*/
	private String preview;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getCoverSmallUrl() {
		return coverSmallUrl;
	}

	public String getCoverSmall2Url() {
		return coverSmall2Url;
	}

	public String getDays() {
		return days;
	}

	public String getPreview() {
		return preview;
	}
}
