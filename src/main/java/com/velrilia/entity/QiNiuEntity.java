/*
 * Wraps one complete video address, read-only, with no separate base to join.
 */
package com.velrilia.entity;

/**
 * 一路视频地址
 */
public class QiNiuEntity {
	/**完整地址*/
	private String url;

	public String getUrl() {
		return url;
	}
}
