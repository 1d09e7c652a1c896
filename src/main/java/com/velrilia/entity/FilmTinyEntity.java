/*
 * The status of one processed link: id, status, two cover images and a title, all read-only. Only
 * the status "active" marks processing as done, so any other value means it has not finished.
 */
package com.velrilia.entity;

/**
 * 美拍链接处理状态
 */
public class FilmTinyEntity {
	private String id;
	/**"active" 为处理完成*/
	private String status;
	private String cover;
	private String coverWithBtn;
	private String title;

	public String getId() {
		return id;
	}

	public String getStatus() {
		return status;
	}

	public String getCover() {
		return cover;
	}

	public String getCoverWithBtn() {
		return coverWithBtn;
	}

	public String getTitle() {
		return title;
	}
}
