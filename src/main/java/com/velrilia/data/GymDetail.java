/*
 * Parses a gym's detail object. The constructor reads the text and count fields one by one through
 * JSONUitl, then flattens the nested courseClasses object into a HashMap from class id to name.
 * All fields are set once in the constructor and only read afterwards. getCourseClasses returns
 * the map itself, so a change a caller makes to it shows up in this object.
 */
package com.velrilia.data;

import com.velrilia.util.JSONUitl;
import com.velrilia.util.MySerializable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 健身房详情
 */
public class GymDetail implements MySerializable {
	public static final String KEY_ID = "id";
	public static final String KEY_NAME = "name";
	public static final String KEY_AREA = "area";
	public static final String KEY_AREA_ID = "areaId";
	public static final String KEY_LOCATION = "location";
	public static final String KEY_PHONE = "phone";
	public static final String KEY_COVER_BIG = "coverBig";
	public static final String KEY_COVER_SMALL = "coverSmall";
	public static final String KEY_VISITOR_NUM = "visitorNum";
	public static final String KEY_TIMES_CONSUMED = "timesConsumed";
	public static final String KEY_LIKED_NUM = "likedNum";
	public static final String KEY_BULLETIN = "bulletin";
	public static final String KEY_COURSE_INTRO = "courseIntro";
	public static final String KEY_DETAIL_DESC = "detailDesc";
	public static final String KEY_COURSE_CLASSES = "courseClasses";

	private static final long serialVersionUID = 114L;

	private String id;
	private String name;
	/**区域名*/
	private String area;
	private String areaId;
	/**地址*/
	private String location;
	private String phone;
	private String coverBig;
	private String coverSmall;
	private int visitorNum;
	/**已预约次数*/
	private int timesConsumed;
	private int likedNum;
	/**公告*/
	private String bulletin;
	/**课程介绍，html*/
	private String courseIntro;
	/**详细介绍，html*/
	private String detailDesc;
	/**课程类别：id => 名称*/
	private Map<String, String> courseClasses;

	public GymDetail(JSONObject json) {
		id = JSONUitl.getString(json, KEY_ID);
		name = JSONUitl.getString(json, KEY_NAME);
		area = JSONUitl.getString(json, KEY_AREA);
		areaId = JSONUitl.getString(json, KEY_AREA_ID);
		location = JSONUitl.getString(json, KEY_LOCATION);
		phone = JSONUitl.getString(json, KEY_PHONE);
		coverBig = JSONUitl.getString(json, KEY_COVER_BIG);
		coverSmall = JSONUitl.getString(json, KEY_COVER_SMALL);
		// The three counts are ints read with getInt, while id and areaId stay strings, so compare
		// ids as text.
		visitorNum = JSONUitl.getInt(json, KEY_VISITOR_NUM);
		timesConsumed = JSONUitl.getInt(json, KEY_TIMES_CONSUMED);
		likedNum = JSONUitl.getInt(json, KEY_LIKED_NUM);
		bulletin = JSONUitl.getString(json, KEY_BULLETIN);
		courseIntro = JSONUitl.getString(json, KEY_COURSE_INTRO);
		detailDesc = JSONUitl.getString(json, KEY_DETAIL_DESC);

		// A missing object gives an empty map, never null.
		courseClasses = new HashMap<String, String>();
		// The nested object holds class ids as keys and class names as values.
		JSONObject classes = JSONUitl.getJSONObject(json, KEY_COURSE_CLASSES);
		if (classes != null) {
			// keys() walks the nested object's own keys. Order is not kept anyway, because the
			// entries land in a HashMap.
			Iterator<String> keys = classes.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Each value is read as a string under its own key. For example,
				// {"12":"Yoga","30":"Pilates"} gives two entries, "12" to "Yoga" and "30" to
				// "Pilates". One JSONObject cannot hold a key twice, so no entry overwrites
				// another.
				courseClasses.put(key, JSONUitl.getString(classes, key));
			}
		}
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getArea() {
		return area;
	}

	public String getAreaId() {
		return areaId;
	}

	public String getLocation() {
		return location;
	}

	public String getPhone() {
		return phone;
	}

	public String getCoverBig() {
		return coverBig;
	}

	public String getCoverSmall() {
		return coverSmall;
	}

	public int getVisitorNum() {
		return visitorNum;
	}

	public int getTimesConsumed() {
		return timesConsumed;
	}

	public int getLikedNum() {
		return likedNum;
	}

	public String getBulletin() {
		return bulletin;
	}

	public String getCourseIntro() {
		return courseIntro;
	}

	public String getDetailDesc() {
		return detailDesc;
	}

	/**
	 * This returns the live map, not a copy.
	 */
	public Map<String, String> getCourseClasses() {
		return courseClasses;
	}
}
