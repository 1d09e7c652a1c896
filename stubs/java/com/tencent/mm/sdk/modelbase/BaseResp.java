// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk), an outside library that no registry
// serves as a jar: a replacement written from this app's calls.
package com.tencent.mm.sdk.modelbase;

/** WeChat's answer to a request; errCode 0 means it succeeded. */
public abstract class BaseResp {

	public int errCode;
}
