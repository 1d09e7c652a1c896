/*
 * Receives the callback intent from the WeChat SDK. On first launch it reads the extras as a
 * SendAuth response and, on success, broadcasts the code inside this app on action
 * com.velrilia.weixin.code. It then finishes. Later intents go to the shared api, whose callbacks
 * also just finish.
 */
package com.velrilia.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.velrilia.util.WXManager;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity  implements IWXAPIEventHandler{
	
	private IWXAPI api;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		Log.i("test","打开了微信回调ACTIVITY");
       super.onCreate(savedInstanceState);
       // Uses the static instance held by WXManager, which must be set before this activity opens.
       api = WXManager.api;
       handleIntent(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Log.i("test","调用了onNewIntent");
		super.onNewIntent(intent);
		setIntent(intent);
		try {
			// Any exception here, including one caused by a null api, is caught and ignored.
			api.handleIntent(intent, this);
		} catch (Exception e) {

        }
	}
	
	private void handleIntent(Intent intent){
		SendAuth.Resp resp = new SendAuth.Resp(intent.getExtras());
		// An errCode of 0 means success. Any other value sends nothing, but the activity still
		// finishes.
		if(resp.errCode == 0){
			Intent broad = new Intent("com.velrilia.weixin.code");
			// setPackage limits delivery to receivers inside this app.
			broad.setPackage(getPackageName());
			broad.putExtra("code",resp.code);
			sendBroadcast(broad);
		}
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
		Log.i("test","微信请求我");
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		finish();
	}
}
