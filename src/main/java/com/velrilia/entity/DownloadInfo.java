/*
 * An immutable record of one download thread's byte range and progress. It also carries the
 * course's id, status, name, cover and video version. All ten values are fixed by the single
 * constructor and there are no setters, so a new progress or status needs a new instance.
 */
package com.velrilia.entity;

/**
 * 一个下载线程的信息：字节区间、已下载大小，以及课程的下载状态、名称、封面和视频版本
 */
public class DownloadInfo {
	private int threadId;
	/**开始位置*/
	private int startPos;
	/**结束位置，含；-1 为大小未知*/
	private int endPos;
	/**已下载的字节数*/
	private int compeleteSize;
	private String url;
	/**课程id*/
	private String id;
	/**start、paus、wait、error、encrypt、finish*/
	private String status;
	private String name;
	private String imageUrl;
	private String version;

	/**
	 * Arguments go in field order. threadId, startPos, endPos and compeleteSize are all ints and
	 * are easily swapped, so check the order at each call.
	 */
	public DownloadInfo(int threadId, int startPos, int endPos, int compeleteSize, String url, String id,
			String status, String name, String imageUrl, String version) {
		this.threadId = threadId;
		this.startPos = startPos;
		this.endPos = endPos;
		this.compeleteSize = compeleteSize;
		this.url = url;
		this.id = id;
		this.status = status;
		this.name = name;
		this.imageUrl = imageUrl;
		this.version = version;
	}

	public int getThreadId() {
		return threadId;
	}

	public int getStartPos() {
		return startPos;
	}

	/**
	 * The end position is inclusive, so a range from 0 to 999 covers 1000 bytes. -1 means the size
	 * is unknown, so check for it before working out a length.
	 */
	public int getEndPos() {
		return endPos;
	}

	public int getCompeleteSize() {
		return compeleteSize;
	}

	public String getUrl() {
		return url;
	}

	public String getId() {
		return id;
	}

	public String getStatus() {
		return status;
	}

	public String getName() {
		return name;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getVersion() {
		return version;
	}
}
