/*
 * The detail of one plan: title, intro, detail text, day count, a relative background image path
 * and a preview video address. All are read-only strings, so days must be parsed before it is used
 * as a number.
 */
package com.velrilia.entity;

/**
 * 训练计划详情：intentDetail
 */
public class IntentDetailEntity {
	private String title;
	private String intro;
	private String detail;
	private String days;
	/**图片相对地址*/
	private String bgHugeUrl;
	/**预览视频地址*/
	private String preview;

	public String getTitle() {
		return title;
	}

	public String getIntro() {
		return intro;
	}

	public String getDetail() {
		return detail;
	}

	public String getDays() {
		return days;
	}

	public String getBgHugeUrl() {
		return bgHugeUrl;
	}

	public String getPreview() {
		return preview;
	}
}
