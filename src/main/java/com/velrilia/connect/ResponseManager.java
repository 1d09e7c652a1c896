package com.velrilia.connect;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Intent;

import com.velrilia.config.Config;
import com.velrilia.exception.ActivityNotFoundException;

/**
 * 解析服务器响应：{"code":0,"msg":"","data":{...},"cmd":{"goto":"HomeActivity"}}
 * A null or broken body gives code -1, no data and no cmd.
 */
public class ResponseManager {

	private static final String ACTIVITY_PACKAGE = "com.velrilia.activity.";

	private JSONObject json;
	private int code = -1;

	public ResponseManager(String response) {
		try {
			json = new JSONObject(response);
			code = json.getInt("code");
		} catch (JSONException e) {
			json = null;
		} catch (NullPointerException e) {
			json = null;
		}
	}

	public int getCode() {
		return code;
	}

	/** the body parsed and carries a code */
	public boolean isOk() {
		return json != null && json.has("code");
	}

	public JSONObject getDate() {
		return json == null ? null : json.optJSONObject("data");
	}

	/**
	 * Carries out the reply's command: "goto" starts that activity of com.velrilia.activity and
	 * closes the open-activity list.
	 * @return true when a command was carried out, false when the reply has none
	 */
	public boolean handleCmd(Activity activity) throws ActivityNotFoundException {
		JSONObject cmd = json == null ? null : json.optJSONObject("cmd");
		if (cmd == null || !cmd.has("goto")) {
			return false;
		}
		String name = cmd.optString("goto");
		Class<?> cls;
		try {
			cls = Class.forName(ACTIVITY_PACKAGE + name);
		} catch (ClassNotFoundException e) {
			throw new ActivityNotFoundException(e, "页面不存在：" + name);
		}
		if (!Activity.class.isAssignableFrom(cls)) {
			throw new ActivityNotFoundException("页面不存在：" + name);
		}
		activity.startActivity(new Intent(activity, cls));
		Config.removeAllActivity();
		return true;
	}
}
