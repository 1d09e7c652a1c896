/*
 * Holds one intent's display data parsed from a JSON object. The constructor reads seven string
 * fields by the key constants declared below, and the getters and setters then expose and replace
 * them. Nothing is validated, trimmed or derived; each field keeps whatever JSONUitl.getString
 * returned for its key.
 */
package com.velrilia.data;

import com.velrilia.util.JSONUitl;
import com.velrilia.util.MySerializable;

import org.json.JSONObject;

public class IntentDetail implements MySerializable {
    /**
     * The key constants are public so other code can read or build the same JSON shape; changing a
     * value here changes which JSON field the constructor reads.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_TITLE = "title";
    public static final String KEY_COVER_SMALL_URL = "coverSmallUrl";
    public static final String KEY_COVER_BIG_URL = "coverBigUrl";
    public static final String KEY_DETAIL = "detail";
    public static final String KEY_PREVIEW = "preview";
    public static final String KEY_INTENT_DETAIL = "intentDetail";
    public static final String KEY_INTRO = "intro";

    /**
     * 序列化ID
     */
    private static final long serialVersionUID = 113L;
    /**
     * 意图ID
     */
    private String id;
    /**
     * 意图标题
     */
    private String title;
    /**
     * 小封面图片地址
     */
    private String coverSmallUrl;
    /**
     * 大封面图片地址
     */
    private String coverBigUrl;
    /**
     * 详细说明文本
     */
    private String detail;
    /**
     * 预览
     */
    private String preview;
    /**
     * 简介
     */
    private String intro;

    /**
     * Fields are filled one key at a time with no checks, so what an absent or non-string key
     * leaves in a field is decided entirely by JSONUitl.getString.
     */
    public IntentDetail(JSONObject jsonObject) {
        this.id = JSONUitl.getString(jsonObject, KEY_ID);
        this.title = JSONUitl.getString(jsonObject, KEY_TITLE);
        this.coverSmallUrl = JSONUitl.getString(jsonObject, KEY_COVER_SMALL_URL);
        this.coverBigUrl = JSONUitl.getString(jsonObject, KEY_COVER_BIG_URL);
        this.detail = JSONUitl.getString(jsonObject, KEY_DETAIL);
        this.preview = JSONUitl.getString(jsonObject, KEY_PREVIEW);
        this.intro = JSONUitl.getString(jsonObject, KEY_INTRO);
    }

    /**
     * Accessors return and store references without copying or checking; a setter can replace a
     * parsed value with null.
     */
    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCoverSmallUrl() {
        return coverSmallUrl;
    }

    public void setCoverSmallUrl(String coverSmallUrl) {
        this.coverSmallUrl = coverSmallUrl;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCoverBigUrl() {
        return coverBigUrl;
    }

    public void setCoverBigUrl(String coverBigUrl) {
        this.coverBigUrl = coverBigUrl;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
