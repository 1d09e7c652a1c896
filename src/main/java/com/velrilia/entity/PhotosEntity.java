/*
 * Both image paths are relative and need a base address before loading.
 */
package com.velrilia.entity;

/**
 * 图片：small 小图，big 大图（相对地址）
 */
public class PhotosEntity {
	private String small;
	private String big;

	public String getSmall() {
		return small;
	}

	public String getBig() {
		return big;
	}
}
