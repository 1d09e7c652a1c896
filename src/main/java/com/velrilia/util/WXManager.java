/*
 * Shares a web page link or a raw image to WeChat through its SDK. When type is "quan" the share
 * goes to the timeline; any other value sends it to a chat. Each share call first re-registers the
 * app, which replaces the static api shared by all instances. If registration fails, the call
 * stops with a toast, and a rejected send also shows a toast.
 */
package com.velrilia.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.Toast;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXManager {

	public static final String APP_ID = "YOUR_WX_APP_ID";
	/**
	 * Shared by every instance and replaced by each regToWX call, so sendReq in the share methods
	 * uses whichever instance was created last.
	 */
	public static IWXAPI api = null;

	public boolean regToWX(Context context) {
		api = WXAPIFactory.createWXAPI(context, APP_ID, false);
		// Returns the SDK's registration result; the share methods read false as WeChat being
		// missing or too old.
		return api.registerApp(APP_ID);
	}

	/**
	 * 
	 * @param context
	 * @param title
	 * @param thumbData
	 *            缩略图
	 * @param Url
	 *            要在微信显示的链接
	 * @param type
	 *            quan 分享到朋友圈， 其他 分享到聊天
	 */
	@SuppressLint("HandlerLeak")
	public void shareWebPage(Context context, String title, byte[] thumbData,
			String Url, String type) {
		if (!regToWX(context)) {
			Toast.makeText(context, "未安装微信或者版本太低", Toast.LENGTH_SHORT).show();
			return;
		}
		WXWebpageObject wpObject = new WXWebpageObject();
		wpObject.webpageUrl = Url;
		WXMediaMessage mmsg = new WXMediaMessage();
		mmsg.mediaObject = wpObject;
		mmsg.title = title;
		mmsg.thumbData = thumbData;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// A null type throws here, because equals is called on it.
		if (type.equals("quan")) {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		} else {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		}
		// The current milliseconds, as a string, serve as the transaction tag, so two shares
		// within the same millisecond get the same tag.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = mmsg;
		if (!api.sendReq(req)) {
			Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
		}
	}

	@SuppressLint("HandlerLeak")
	public void shareImage(Context context, byte[] thumbData, String type) {
		if (!regToWX(context)) {
			Toast.makeText(context, "未安装微信或者版本太低", Toast.LENGTH_SHORT).show();
			return;
		}
		WXImageObject wpObject = new WXImageObject();
		// The byte array is sent as the full image, with no thumbnail and no title.
		wpObject.imageData = thumbData;
		WXMediaMessage mmsg = new WXMediaMessage();
		mmsg.mediaObject = wpObject;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		if (type.equals("quan")) {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		} else {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		}
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = mmsg;
		if (!api.sendReq(req)) {
			Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
		}
	}
}
