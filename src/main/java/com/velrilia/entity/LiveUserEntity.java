/*
 * A mutable chat message: sender id, name, avatar path, text and a flag for messages the user
 * sent. The class is Serializable with serialVersionUID 1L, so changing field types without
 * changing that id breaks reading older stored copies. isMe is the text "true", not a boolean.
 */
package com.velrilia.entity;

import java.io.Serializable;

/**
 * 直播聊天室消息：发送者和内容，按用户id缓存
 */
public class LiveUserEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	/**用户id*/
	private String id;
	private String name;
	/**头像相对地址*/
	private String url;
	private String content;
	/**"true" 为自己发的*/
	private String isMe;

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

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getIsMe() {
		return isMe;
	}

	public void setIsMe(String isMe) {
		this.isMe = isMe;
	}
}
