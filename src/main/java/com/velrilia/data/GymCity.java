/*
 * Holds one city entry read from a JSON object: an id, a name and a status. All three are strings
 * set once in the constructor and read through getters.
 */
package com.velrilia.data;

import com.velrilia.util.JSONUitl;
import com.velrilia.util.MySerializable;

import org.json.JSONObject;

/**
 * 健身房所在城市
 */
public class GymCity implements MySerializable {
	public static final String KEY_ID = "id";
	public static final String KEY_NAME = "name";
	public static final String KEY_STATUS = "status";

	private static final long serialVersionUID = 103L;

	private String id;
	private String name;
	/**"disabled" 表示即将上线*/
	private String status;

	public GymCity(JSONObject json) {
		id = JSONUitl.getString(json, KEY_ID);
		name = JSONUitl.getString(json, KEY_NAME);
		// The status is stored as given, with no check against known values, so any other status
		// text is kept unchanged.
		status = JSONUitl.getString(json, KEY_STATUS);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getStatus() {
		return status;
	}
}
