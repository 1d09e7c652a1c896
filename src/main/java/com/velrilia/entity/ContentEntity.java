/*
 * Pairs an entry's text with its list of photos. getPhotos hands back the stored list, not a copy.
 */
package com.velrilia.entity;

import java.util.ArrayList;

/**
 * 时间轴条目内容：文字和图片
 */
public class ContentEntity {
	private String text;
	private ArrayList<PhotosEntity> photos;

	public String getText() {
		return text;
	}

	public ArrayList<PhotosEntity> getPhotos() {
		return photos;
	}
}
