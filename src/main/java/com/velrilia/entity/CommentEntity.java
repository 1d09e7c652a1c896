/*
 * One comment reduced to display fields: text, post time, the author as a UserBriefEntity and a
 * list of PhotosEntity. All are read-only, but getPhotos returns the stored list itself, so edits
 * a caller makes to it change this entity.
 */
package com.velrilia.entity;

import java.util.ArrayList;

/**
 * 评论（只取图片等显示用字段）
 */
public class CommentEntity {
	private String content;
	/**unix 秒*/
	private String postTime;
	private UserBriefEntity userBrief;
	private ArrayList<PhotosEntity> photos;

	public String getContent() {
		return content;
	}

	public String getPostTime() {
		return postTime;
	}

	public UserBriefEntity getUserBrief() {
		return userBrief;
	}

	public ArrayList<PhotosEntity> getPhotos() {
		return photos;
	}
}
