/*
 * Parses one record summary from a JSON object: seven top-level string fields plus a nested
 * source-intent object that is flattened into a small string map. The nested object is handed to
 * the private getSourceIntent(JSONObject), which copies three known keys; everything else in it is
 * dropped. Count-like values such as passedNum, percent and totalCalorie stay strings exactly as
 * read.
 */
package com.velrilia.data;

import com.velrilia.util.JSONUitl;
import com.velrilia.util.MySerializable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RecordBrief implements MySerializable {
    public static final String KEY_RECORD_BRIEF = "recordBrief";
    public static final String KEY_ID = "id";
    public static final String KEY_START = "start";
    public static final String KEY_END = "end";
    public static final String KEY_PASSED_NUM = "passedNum";
    public static final String KEY_PERCENT = "percent";
    public static final String KEY_TOTAL_CALORIE = "totalCalorie";
    public static final String KEY_STATUS = "status";

    /**
     * These three keys are looked up inside the nested source-intent object, not at the top level;
     * KEY_ID serves both levels.
     */
    public static final String KEY_SOURCE_INTENT = "sourceIntent";
    public static final String KEY_TITLE = "title";
    public static final String KEY_COVER_SMALL_URL = "coverSmallUrl";

    private static final long serialVersionUID = 112L;

    /**
     * 记录ID
     */
    private String id;
    /**
     * 开始时间
     */
    private String start;
    /**
     * 结束时间
     */
    private String end;
    /**
     * 已达成次数
     */
    private String passedNum;
    /**
     * 完成度
     */
    private String percent;
    /**
     * 总消耗卡路里数
     */
    private String totalCalorie;
    /**
     * 状态
     */
    private String status;

    /**
     * 意图简单信息
     */
    private Map<String, String> sourceIntent;

    public RecordBrief(JSONObject jsonObject) {
        this.id = JSONUitl.getString(jsonObject, KEY_ID);
        this.start = JSONUitl.getString(jsonObject, KEY_START);
        this.end = JSONUitl.getString(jsonObject, KEY_END);
        // Stored as strings, unlike the int passedNum and percent in Report, so callers must parse
        // them before doing arithmetic.
        this.passedNum = JSONUitl.getString(jsonObject, KEY_PASSED_NUM);
        this.percent = JSONUitl.getString(jsonObject, KEY_PERCENT);
        this.totalCalorie = JSONUitl.getString(jsonObject, KEY_TOTAL_CALORIE);
        this.status = JSONUitl.getString(jsonObject, KEY_STATUS);
        // The nested object goes straight to the helper with no null check, so its handling
        // depends on what JSONUitl.getJSONObject and getString do when the object is missing.
        this.sourceIntent = this.getSourceIntent(JSONUitl.getJSONObject(jsonObject, KEY_SOURCE_INTENT));
    }

    /**
     * Overloads the public no-arg getter by parameter and builds a fresh HashMap with exactly
     * three entries. For example {"id":"7","title":"Run","coverSmallUrl":"a.png","extra":1} gives
     * {id=7, title=Run, coverSmallUrl=a.png}, and extra is ignored.
     */
    private Map<String, String> getSourceIntent(JSONObject sourceIntent) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(KEY_ID, JSONUitl.getString(sourceIntent, KEY_ID));
        map.put(KEY_TITLE, JSONUitl.getString(sourceIntent, KEY_TITLE));
        map.put(KEY_COVER_SMALL_URL, JSONUitl.getString(sourceIntent, KEY_COVER_SMALL_URL));
        return map;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public String getPassedNum() {
        return passedNum;
    }

    public void setPassedNum(String passedNum) {
        this.passedNum = passedNum;
    }

    public String getPercent() {
        return percent;
    }

    public void setPercent(String percent) {
        this.percent = percent;
    }

    public String getTotalCalorie() {
        return totalCalorie;
    }

    public void setTotalCalorie(String totalCalorie) {
        this.totalCalorie = totalCalorie;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Returns the map instance itself; callers that change it change this record.
     */
    public Map<String, String> getSourceIntent() {
        return sourceIntent;
    }

    public void setSourceIntent(Map<String, String> sourceIntent) {
        this.sourceIntent = sourceIntent;
    }
}
