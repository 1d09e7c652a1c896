/*
 * Keeps app-wide static state: the server domains, the current user and account kind, flags that
 * screens share, the unread count, and a list of open activities that removeAllActivity finishes
 * together. It also has small helpers for screen size, time and duration text, the app version
 * code, random ids, the guest password and the device id. Every member is static.
 */
package com.velrilia.config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.velrilia.data.UserBrief;
import com.velrilia.util.MyPreference;

/**
 * 全局配置：服务器域名、当前用户、状态标记和已打开的活动链表
 */
public class Config {

	// Domains come from the /configs reply (MainActivity); until then they are empty.
	public static String URL_DOMAIN_API = "";
	/**
	 * Together with URL_DOMAIN_API, these stay empty strings until they are assigned, so URLs
	 * built from them before then are only relative paths.
	 */
	public static String URL_DOMAIN_ASSET = "";
	public static String URL_DOMAIN_PHOTO = "";
	public static String URL_DOMAIN_MEDIA = "";

	/** 当前登录用户 */
	public static UserBrief mUserBrief;

	/** -1 no account, 0 guest, 1 registered; set by getUserType and by the login screens */
	public static int UserType = -1;

	/** 登录/注册后返回到发起的页面 */
	public static boolean needTurn = false;

	public static boolean promptYear = false;
	public static boolean promptGender = false;
	public static boolean promptWeight = false;

	public static boolean homeNeedRefresh = false;
	public static boolean gymNeedRefresh = false;
	public static boolean gymDetailNeedRefresh = false;

	/** 未读消息数 */
	public static int feedCount = 0;

	/** 开启的活动链表：removeAllActivity 时一起关闭 */
	private static List<Activity> activities = new ArrayList<Activity>();

	/**
	 * The contains check keeps an activity that registers twice in the list once, so it is
	 * finished only once.
	 */
	public static void addActivity(Activity activity) {
		if (!activities.contains(activity)) {
			activities.add(activity);
		}
	}

	public static void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * Activities that are already finishing are skipped, and the list is emptied afterwards
	 * whether or not each activity finished.
	 */
	public static void removeAllActivity() {
		for (Activity activity : activities) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
	}

	/**
	 * The account kind saved in the "user" preferences: a registered login (e-mail and password,
	 * or a WeChat or QQ login, which saves no e-mail) 1, a guest's anonId 0, nothing -1.
	 */
	public static int getUserType(Context context) {
		SharedPreferences sp = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		String email = sp.getString("email", null);
		String anonId = sp.getString("anonId", null);
		// The registered check comes first, so a saved e-mail, or MyPreference's login flag, gives
		// 1 even when an anonId is also saved.
		if ((email != null && !email.isEmpty()) || MyPreference.getInstance(context).getIsLog()) {
			UserType = 1;
		} else if (anonId != null && !anonId.isEmpty()) {
			UserType = 0;
		} else {
			UserType = -1;
		}
		return UserType;
	}

	public static int getDisplayWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getDisplayHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int getStatusBarHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when the resource is not found, and then the height is 0.
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	/** unix seconds to "yyyy-MM-dd HH:mm" */
	public static String parseTime(String seconds) {
		try {
			// Seconds are multiplied as a long, so "1" becomes 1000 ms. A null or non-numeric
			// string gives "". The time shown is in the device's default time zone.
			long time = Long.parseLong(seconds) * 1000;
			return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(time));
		} catch (Exception e) {
			return "";
		}
	}

	/** unix seconds to "yyyy.MM.dd" */
	public static String getDate(String seconds) {
		try {
			long time = Long.parseLong(seconds) * 1000;
			return new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA).format(new Date(time));
		} catch (Exception e) {
			return "";
		}
	}

	/** seconds to "mm:ss" */
	public static String parseDuration(String seconds) {
		try {
			int s = Integer.parseInt(seconds);
			// Example: "125" gives 2 and 5, so "02:05". Minutes are not wrapped into hours, so
			// "6000" gives "100:00".
			return String.format(Locale.CHINA, "%02d:%02d", s / 60, s % 60);
		} catch (Exception e) {
			return "";
		}
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Returns 0 when the package lookup fails.
			return 0;
		}
	}

	public static String getUUID() {
		// A random UUID with its dashes removed, giving 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** 游客密码：由 anonId 生成 */
	public static String getAnonPwd(String anonId) {
		// An id shorter than 8 characters gives null. Otherwise the result is at most its first 16
		// characters: a 10-character id is returned whole, and a 20-character id is cut to its
		// first 16.
		if (anonId == null || anonId.length() < 8) {
			return null;
		}
		return anonId.substring(0, 16 > anonId.length() ? anonId.length() : 16);
	}

	/** 设备唯一标识 */
	public static String getIMEI(Context context) {
		// Returns the Settings.Secure ANDROID_ID, not a phone IMEI.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** 引导视频 */
	public static Uri getGuideVideo(Context context) {
		// context is not used. With URL_DOMAIN_ASSET still empty, the result is the bare path
		// "/assets/guide.mp4".
		return Uri.parse(URL_DOMAIN_ASSET + "/assets/guide.mp4");
	}
}
