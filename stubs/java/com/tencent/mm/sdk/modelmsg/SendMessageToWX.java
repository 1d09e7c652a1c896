// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk), an outside library that no registry
// serves as a jar: a replacement written from this app's calls.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {

	private SendMessageToWX() {
	}

	/** Shares a message to a chat (WXSceneSession) or to the timeline (WXSceneTimeline). */
	public static class Req extends BaseReq {

		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;
	}
}
