// Stand-in for the RongCloud IM client (io.rong), an outside library that no registry serves as a
// jar: a small working in-process chat service written from this app's calls.
package io.rong.imlib.model;

/** A message as its receivers get it. */
public class Message {

	private final String senderUserId;
	private final MessageContent content;

	public Message(String senderUserId, MessageContent content) {
		this.senderUserId = senderUserId;
		this.content = content;
	}

	public String getSenderUserId() {
		return senderUserId;
	}

	public MessageContent getContent() {
		return content;
	}
}
