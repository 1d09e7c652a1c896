/*
 * Holds the four server base addresses read from one JSON object. The constructor reads each field
 * under one of the KEY_ constants, and the values are only read through getters afterwards, so an
 * instance never changes once it is built.
 */
package com.velrilia.data;

import com.velrilia.util.JSONUitl;
import com.velrilia.util.MySerializable;

import org.json.JSONObject;

/**
 * 服务器域名：/configs 返回的 data.domains
 */
public class Domain implements MySerializable {
	/**
	 * These are the key names inside the domains object. Each field is read under exactly one of
	 * them, so renaming a key here changes which JSON value fills that field.
	 */
	public static final String KEY_API = "api";
	public static final String KEY_ASSET = "asset";
	public static final String KEY_PHOTO = "photo";
	public static final String KEY_MEDIA = "media";

	private static final long serialVersionUID = 102L;

	/**Each one is a base URL without a trailing "/".*/
	private String domainApi;
	/**
	 * This field is filled from KEY_ASSET and returned by getDomainAssect.
	 */
	private String domainAssect;
	private String domainPhoto;
	private String domainMedia;

	public Domain(JSONObject json) {
		domainApi = JSONUitl.getString(json, KEY_API);
		domainAssect = JSONUitl.getString(json, KEY_ASSET);
		domainPhoto = JSONUitl.getString(json, KEY_PHOTO);
		domainMedia = JSONUitl.getString(json, KEY_MEDIA);
	}

	public String getDomainApi() {
		return domainApi;
	}

	public String getDomainAssect() {
		return domainAssect;
	}

	public String getDomainPhoto() {
		return domainPhoto;
	}

	public String getDomainMedia() {
		return domainMedia;
	}
}
