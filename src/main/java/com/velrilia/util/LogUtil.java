package com.velrilia.util;

import android.util.Log;

import com.velrilia.BuildConfig;

/**
 * Debug logging that is silent in release builds.
 */
public class LogUtil {

	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(tag, String.valueOf(msg));
		}
	}
}
