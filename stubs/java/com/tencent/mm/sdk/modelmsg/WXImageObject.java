// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk), an outside library that no registry
// serves as a jar: a replacement written from this app's calls.
package com.tencent.mm.sdk.modelmsg;

public class WXImageObject implements WXMediaMessage.IMediaObject {

	public byte[] imageData;
}
