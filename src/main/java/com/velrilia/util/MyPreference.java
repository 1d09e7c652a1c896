package com.velrilia.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored flags and session values, kept in the "user" SharedPreferences file beside
 * the saved e-mail, password and anonId, so that clear() ends the whole session.
 */
public class MyPreference {
	private static final String NAME = "user";

	private static final String KEY_IS_FIRST = "isFirst";
	private static final String KEY_IS_LOG = "isLog";
	private static final String KEY_IS_SELECT = "isSelect";
	private static final String KEY_IS_WIFI_DOWNLOAD = "isWifiDownload";
	private static final String KEY_IS_BUILD_CLICK = "isBuildClick";
	private static final String KEY_IS_HELP_CLICK = "isHelpClick";
	private static final String KEY_CAN_CREATE = "canCreate";
	private static final String KEY_MTK = "mtk";
	private static final String KEY_PHONE = "phone";
	private static final String KEY_ROOM_TOKEN = "roomToken";
	private static final String KEY_ROOM_ID = "roomId";
	private static final String KEY_SELECT = "select";
	private static final String KEY_CARD_TIME = "cardTime";
	private static final String KEY_ON_TRIAL = "onTrial";

	private SharedPreferences sp;

	private MyPreference(Context context) {
		sp = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Every handle reads and writes the same file, so a new one per caller is enough.
	 */
	public static MyPreference getInstance(Context context) {
		return new MyPreference(context);
	}

	/** Wipes every stored value. */
	public void clear() {
		sp.edit().clear().commit();
	}

	/** True until a login or registration has gone through. */
	public boolean getIsFirst() {
		return sp.getBoolean(KEY_IS_FIRST, true);
	}

	public void setIsFirst(boolean isFirst) {
		sp.edit().putBoolean(KEY_IS_FIRST, isFirst).commit();
	}

	/** Whether a registered user has logged in. */
	public boolean getIsLog() {
		return sp.getBoolean(KEY_IS_LOG, false);
	}

	public void setIsLog(boolean isLog) {
		sp.edit().putBoolean(KEY_IS_LOG, isLog).commit();
	}

	/** Whether a training plan has been chosen. */
	public boolean getIsSelect() {
		return sp.getBoolean(KEY_IS_SELECT, false);
	}

	public void setIsSelect(boolean isSelect) {
		sp.edit().putBoolean(KEY_IS_SELECT, isSelect).commit();
	}

	/** Whether to warn before downloading without Wi-Fi. */
	public boolean getIsWifiDownload() {
		return sp.getBoolean(KEY_IS_WIFI_DOWNLOAD, true);
	}

	public void setIsWifiDownload(boolean isWifiDownload) {
		sp.edit().putBoolean(KEY_IS_WIFI_DOWNLOAD, isWifiDownload).commit();
	}

	public boolean getIsBuildClick() {
		return sp.getBoolean(KEY_IS_BUILD_CLICK, false);
	}

	public void setIsBuildClick(boolean isBuildClick) {
		sp.edit().putBoolean(KEY_IS_BUILD_CLICK, isBuildClick).commit();
	}

	public boolean getIsHelpClick() {
		return sp.getBoolean(KEY_IS_HELP_CLICK, false);
	}

	public void setIsHelp(boolean isHelpClick) {
		sp.edit().putBoolean(KEY_IS_HELP_CLICK, isHelpClick).commit();
	}

	/** "true" or "false" as the server sent it. */
	public String getCanCreate() {
		return sp.getString(KEY_CAN_CREATE, "false");
	}

	public void canCreate(String canCreate) {
		sp.edit().putString(KEY_CAN_CREATE, canCreate).commit();
	}

	/** Login token; "" when none is stored. */
	public String getMtk() {
		return sp.getString(KEY_MTK, "");
	}

	public void setMtk(String mtk) {
		sp.edit().putString(KEY_MTK, mtk).commit();
	}

	public String getPhone() {
		return sp.getString(KEY_PHONE, "");
	}

	public void setPhone(String phone) {
		sp.edit().putString(KEY_PHONE, phone).commit();
	}

	/** Chat room token; "" when none is stored. */
	public String getRoomToken() {
		return sp.getString(KEY_ROOM_TOKEN, "");
	}

	public void setRoomToken(String roomToken) {
		sp.edit().putString(KEY_ROOM_TOKEN, roomToken).commit();
	}

	public void setRoomId(String roomId) {
		sp.edit().putString(KEY_ROOM_ID, roomId).commit();
	}

	/** Chosen video quality, "com.velrilia.play.low" or "com.velrilia.play.height". */
	public String getSelect() {
		return sp.getString(KEY_SELECT, "com.velrilia.play.low");
	}

	public void setSelect(String select) {
		sp.edit().putString(KEY_SELECT, select).commit();
	}

	/** Expiry of the gym card. */
	public void setCardTime(String cardTime) {
		sp.edit().putString(KEY_CARD_TIME, cardTime).commit();
	}

	public void setonTrial(boolean onTrial) {
		sp.edit().putBoolean(KEY_ON_TRIAL, onTrial).commit();
	}
}
