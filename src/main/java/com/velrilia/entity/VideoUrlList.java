/*
 * Holds a single Qiniu value behind a read-only getter, with no setter.
 */
package com.velrilia.entity;

/**
 * 视频地址：qiniu 的高清和低清
 */
public class VideoUrlList {
	private Qiniu qiniu;

	public Qiniu getQiniu() {
		return qiniu;
	}
}
