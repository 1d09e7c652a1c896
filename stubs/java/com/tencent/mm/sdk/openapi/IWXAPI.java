// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk), an outside library that no registry
// serves as a jar: a replacement written from this app's calls.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * The app's handle on WeChat. WeChat is not installed here, so registerApp and sendReq return
 * false. handleIntent reads a callback Intent in the form SendAuth describes.
 */
public interface IWXAPI {

	boolean registerApp(String appId);

	boolean sendReq(BaseReq req);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
