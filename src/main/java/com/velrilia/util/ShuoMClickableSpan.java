package com.velrilia.util;

import android.app.Activity;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.velrilia.activity.ActivateActivity;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * A link in a server text, written {[[route:<view>||<label>||{json params}]]}. A tap opens the
 * screen the view names, with the params as string extras. Views: "order.activate" (enter an
 * activation code). Other views open nothing.
 */
public class ShuoMClickableSpan extends ClickableSpan {
	private String view;
	private Activity activity;
	private JSONObject params;

	public ShuoMClickableSpan(String view, Activity activity, JSONObject params) {
		this.view = view;
		this.activity = activity;
		this.params = params;
	}

	@Override
	public void onClick(View widget) {
		Class<?> cls = null;
		if ("order.activate".equals(view)) {
			cls = ActivateActivity.class;
		}
		if (cls == null) {
			LogUtil.d("ShuoMClickableSpan", "no screen for view " + view);
			return;
		}
		Intent intent = new Intent(activity, cls);
		if (params != null) {
			Iterator<String> keys = params.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				intent.putExtra(key, params.optString(key));
			}
		}
		activity.startActivity(intent);
	}
}
