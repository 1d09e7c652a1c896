/*
 * Holds a user's basic profile parsed from a JSON object, plus one avatar file path kept only on
 * the device. The constructor reads the flat fields and takes the expiry from inside the nested
 * account object. Afterwards phone, expire and avatarPath can be replaced through setters, while
 * id, name, avatarUrl and anon stay as parsed.
 */
package com.velrilia.data;

import com.velrilia.util.JSONUitl;
import com.velrilia.util.MySerializable;

import org.json.JSONObject;

/**
 * 用户简单信息
 */
public class UserBrief implements MySerializable {
	public static final String KEY_ID = "id";
	public static final String KEY_NAME = "name";
	public static final String KEY_AVATAR_URL = "avatarUrl";
	public static final String KEY_PHONE = "phone";
	public static final String KEY_IS_ANON = "isAnon";
	public static final String KEY_ACCOUNT = "account";
	public static final String KEY_EXPIRE = "expire";

	private static final long serialVersionUID = 101L;

	private String id;
	private String name;
	/**头像相对地址，前面拼 Config.URL_DOMAIN_PHOTO*/
	private String avatarUrl;
	private String phone;
	/**会员卡到期时间*/
	private String expire;
	/**是否游客*/
	private boolean anon;
	/**本地刚上传的头像文件，服务器不下发*/
	private String avatarPath;

	/**
	 * Reads one "userBrief" object; a null object leaves every field empty. The expiry is
	 * account.expire, the same value the pay and activate screens later store with setExpire.
	 */
	public UserBrief(JSONObject json) {
		id = JSONUitl.getString(json, KEY_ID);
		name = JSONUitl.getString(json, KEY_NAME);
		avatarUrl = JSONUitl.getString(json, KEY_AVATAR_URL);
		phone = JSONUitl.getString(json, KEY_PHONE);
		anon = JSONUitl.getBoolean(json, KEY_IS_ANON);
		// The lookup takes two steps: the account object is fetched first, then expire is read
		// inside it. The result of the first call goes straight into the second, so whatever
		// getJSONObject returns for a missing account is passed on unchanged.
		expire = JSONUitl.getString(JSONUitl.getJSONObject(json, KEY_ACCOUNT), KEY_EXPIRE);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public String getPhone() {
		return phone;
	}

	/**
	 * This replaces the phone in this instance only, with no check on the new value.
	 */
	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getExpire() {
		return expire;
	}

	public void setExpire(String expire) {
		this.expire = expire;
	}

	public boolean isAnon() {
		return anon;
	}

	public String getAvatarPath() {
		return avatarPath;
	}

	/**
	 * The constructor never sets avatarPath, so it stays null until this setter is called.
	 */
	public void setAvatarPath(String avatarPath) {
		this.avatarPath = avatarPath;
	}
}
