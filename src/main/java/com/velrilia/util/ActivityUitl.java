package com.velrilia.util;

import android.app.Activity;
import android.content.Intent;

import com.velrilia.config.Config;

/**
 * Navigation for the app's root screens.
 */
public class ActivityUitl {
	/** Two back presses within this many milliseconds leave the app. */
	private static final long EXIT_INTERVAL = 2000;
	private static long lastBackTime = 0;

	/**
	 * Opens cls as the new root: starts it, then closes the current screen and every screen
	 * registered with Config.addActivity.
	 */
	public static void startActivity(Activity activity, Class<?> cls) {
		Intent intent = new Intent(activity, cls);
		activity.startActivity(intent);
		Config.addActivity(activity);
		Config.removeAllActivity();
	}

	/**
	 * Back on a root screen: the first press asks for a second one, and a second press within two
	 * seconds closes every open screen.
	 */
	public static void onBackPressed(Activity activity) {
		long now = System.currentTimeMillis();
		if (now - lastBackTime > EXIT_INTERVAL) {
			lastBackTime = now;
			ToastUtil.showMessage(activity, "再按一次退出程序");
		} else {
			lastBackTime = 0;
			Config.addActivity(activity);
			Config.removeAllActivity();
		}
	}
}
