// Stand-in for the RongCloud IM client (io.rong), an outside library that no registry serves as a
// jar: a small working in-process chat service written from this app's calls.
package io.rong.imlib.model;

/** What a message says, in its wire form. */
public abstract class MessageContent {

	public abstract byte[] encode();
}
