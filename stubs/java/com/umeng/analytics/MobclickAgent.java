/*
 * Stand-in for umeng's analytics SDK (com.umeng.analytics.MobclickAgent). The served jar
 * (com.umeng.sdk:analytics 7.5.3 with common 1.5.3) fails to load on Java 17: its classes lack the
 * stack map frames the verifier needs (VerifyError in UMConfigure). Analytics reports nothing the
 * app shows, so these calls do nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String eventId) {
	}
}
