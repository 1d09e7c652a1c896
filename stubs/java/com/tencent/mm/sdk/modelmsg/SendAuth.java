// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk), an outside library that no registry
// serves as a jar: a replacement written from this app's calls.
//
// A sign-in answer reaches the app's callback activity (wxapi.WXEntryActivity) as an Intent with
// these extras:
//   "errCode"  int     0 when the user agreed, anything else when not
//   "code"     String  the sign-in code the app hands to its server
// An Intent without "errCode" is no answer: Resp reads it as an error and handleIntent ignores it.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendAuth {

	public static final String EXTRA_ERR_CODE = "errCode";
	public static final String EXTRA_CODE = "code";

	/** errCode of an Intent that carries no answer. */
	private static final int ERR_NO_ANSWER = -1;

	private SendAuth() {
	}

	public static class Req extends BaseReq {

		public String scope;
		public String state;
	}

	public static class Resp extends BaseResp {

		public String code;

		public Resp(Bundle bundle) {
			if (bundle == null) {
				errCode = ERR_NO_ANSWER;
				return;
			}
			errCode = bundle.getInt(EXTRA_ERR_CODE, ERR_NO_ANSWER);
			code = bundle.getString(EXTRA_CODE);
		}
	}
}
