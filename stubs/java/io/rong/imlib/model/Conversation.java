// Stand-in for the RongCloud IM client (io.rong), an outside library that no registry serves as a
// jar: a small working in-process chat service written from this app's calls.
package io.rong.imlib.model;

public class Conversation {

	private Conversation() {
	}

	/** Where a message goes; only chat rooms are served. */
	public enum ConversationType {
		CHATROOM
	}
}
