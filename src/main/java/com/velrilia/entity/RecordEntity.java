/*
 * Holds only the record's photo path, which may be empty, so check it before loading.
 */
package com.velrilia.entity;

/**
 * 体测记录
 */
public class RecordEntity {
	/**图片相对地址，可为空*/
	private String photoUrl;

	public String getPhotoUrl() {
		return photoUrl;
	}
}
