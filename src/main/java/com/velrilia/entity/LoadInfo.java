/*
 * Bundles a download's total size, completed bytes and address. They are fixed in the constructor
 * as two ints and a string.
 */
package com.velrilia.entity;

/**
 * 下载任务的启动信息：文件大小、已完成大小和下载地址
 */
public class LoadInfo {
	private int fileSize;
	private int complete;
	private String urlstring;

	public LoadInfo(int fileSize, int complete, String urlstring) {
		this.fileSize = fileSize;
		this.complete = complete;
		this.urlstring = urlstring;
	}
}
