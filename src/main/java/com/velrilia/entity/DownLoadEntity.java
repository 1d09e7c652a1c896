/*
 * A mutable row for the download list, with a setter for every field so a row can be updated in
 * place as its download moves on. Sizes are int byte counts, so each holds at most 2147483647
 * bytes.
 */
package com.velrilia.entity;

/**
 * 下载管理列表项
 */
public class DownLoadEntity {
	/**课程id*/
	private String id;
	private String name;
	private String imageUrl;
	/**start、paus、wait、error、encrypt、finish*/
	private String status;
	/**字节*/
	private int fileSize;
	/**字节*/
	private int compeleteSize;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Any string is accepted, but only the six values in the field comment have a meaning.
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public int getCompeleteSize() {
		return compeleteSize;
	}

	/**
	 * This value is expected to stay between 0 and fileSize.
	 */
	public void setCompeleteSize(int compeleteSize) {
		this.compeleteSize = compeleteSize;
	}
}
