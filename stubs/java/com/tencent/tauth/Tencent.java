// Stand-in for the QQ Connect SDK (com.tencent.tauth), an outside library that no registry serves
// as a jar: a replacement written from this app's calls.
//
// QQ is not installed here, so no session is ever valid and every login ends in the listener's
// onError, delivered on the main looper.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class Tencent {

	/** errorCode of the UiError a login ends with. */
	private static final int ERROR_NOT_INSTALLED = -1;

	private Tencent() {
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public boolean isSessionValid() {
		return false;
	}

	public void login(Activity activity, String scope, final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onError(new UiError(ERROR_NOT_INSTALLED, "QQ is not installed", null));
			}
		});
	}

	/** No QQ screen is ever started, so no activity result is QQ's. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** Nothing of QQ's comes back in an activity result here. */
	public static void handleResultData(Intent data, IUiListener listener) {
	}
}
