/*
 * Wraps the id given to an uploaded temporary photo, read-only.
 */
package com.velrilia.entity;

/**
 * 上传的临时图片
 */
public class PhotoIdEntity {
	private String photoId;

	public String getPhotoId() {
		return photoId;
	}
}
