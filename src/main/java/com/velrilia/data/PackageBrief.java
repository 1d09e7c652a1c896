/*
 * Describes an installable package version parsed from a JSON object: version code and name, a
 * force flag, a download address, and an update title with a list of description lines. The
 * constructor reads the scalar fields by key, then copies the description array into a new list in
 * index order.
 */
package com.velrilia.data;

import com.velrilia.util.JSONUitl;
import com.velrilia.util.MySerializable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PackageBrief implements MySerializable {
    public static final String KEY_VER_CODE = "verCode";
    public static final String KEY_VER_NAME = "verName";
    public static final String KEY_VER_FORCE = "verForce";
    public static final String KEY_URL = "url";
    public static final String KEY_UPDATE_TITLE = "updateTitle";
    public static final String KEY_UPDATE_DESC = "updateDesc";

    /**
     * 序列化ID
     */
    private static final long serialVersionUID = 117L;
    /**
     * 安装包版本码
     */
    private int verCode;
    /**
     * 安装包版本名
     */
    private String verName;
    /**
     * 是否强制更新
     */
    private int verForce;
    /**
     * 安装包地址
     */
    private String url;
    /**
     * 更新内容标题
     */
    private String updateTitle;
    /**
     * 更新内容描述集合
     */
    private List<String> updateDesc;

    public PackageBrief(JSONObject jsonObject) {
        this.verCode = JSONUitl.getInt(jsonObject, KEY_VER_CODE);
        this.verName = JSONUitl.getString(jsonObject, KEY_VER_NAME);
        // The force flag is stored as the raw int from JSON, not as a boolean, so readers compare
        // the number themselves.
        this.verForce = JSONUitl.getInt(jsonObject, KEY_VER_FORCE);
        this.url = JSONUitl.getString(jsonObject, KEY_URL);
        this.updateTitle = JSONUitl.getString(jsonObject, KEY_UPDATE_TITLE);

        // descs.length() is called with no null check, so the constructor needs getJSONArray to
        // return an array for this key; a null would throw NullPointerException here.
        JSONArray descs = JSONUitl.getJSONArray(jsonObject, KEY_UPDATE_DESC);
        this.updateDesc = new ArrayList<String>();
        // Index order is kept: an array ["Fix login", "Faster start"] yields a two-item list with
        // those strings in that order, and an empty array yields an empty list.
        for (int i = 0; i < descs.length(); i++) {
            this.updateDesc.add(JSONUitl.getString(descs, i));
        }
    }

    public int getVerCode() {
        return verCode;
    }

    public void setVerCode(int verCode) {
        this.verCode = verCode;
    }

    public String getVerName() {
        return verName;
    }

    public void setVerName(String verName) {
        this.verName = verName;
    }

    public int getVerForce() {
        return verForce;
    }

    public void setVerForce(int verForce) {
        this.verForce = verForce;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUpdateTitle() {
        return updateTitle;
    }

    public void setUpdateTitle(String updateTitle) {
        this.updateTitle = updateTitle;
    }

    /**
     * Returns the stored list itself, so changes made by a caller show up in this object.
     */
    public List<String> getUpdateDesc() {
        return updateDesc;
    }

    public void setUpdateDesc(List<String> updateDesc) {
        this.updateDesc = updateDesc;
    }
}
