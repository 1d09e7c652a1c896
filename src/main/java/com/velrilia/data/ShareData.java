/*
 * Parses a shared practice result from a JSON object. The constructor reads playId from the outer
 * object, then switches to the nested course object for the calorie, start time, user and course
 * briefs, and the targets. Each target key is turned into a display name through
 * Constants.TargetMap when an entry exists, and is paired with its value as a two-element String
 * array.
 */
package com.velrilia.data;

import com.velrilia.config.Constants;
import com.velrilia.util.JSONUitl;
import com.velrilia.util.MySerializable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ShareData implements MySerializable {

    /**
     * 序列化ID
     */
    private static final long serialVersionUID = 115L;

    public static final String KEY_PLAY_ID = "playId";
    public static final String KEY_COURSE = "course";
    public static final String KEY_CALORIE = "calorie";
    public static final String KEY_START_TIME = "startTime";
    public static final String KEY_USER = "user";
    public static final String KEY_COURSE_BRIEF = "courseBrief";
    public static final String KEY_TARGETS = "targets";
    public static final String KEY_VALUE = "value";

    /**
     * 卡路里
     */
    private String calorie;
    /**
     * 开始时间
     */
    private String startTime;
    /**
     * 用户简单信息
     */
    private UserBrief userBrief;
    /**
     * 课程简单信息
     */
    private Course courseBrief;
    /**
     * 目标数据
     */
    private List<String[]> targets;
    /**
     * 练习ID
     */
    private String playId;

    /**
     * 课程封面图片地址
     */
    private String coverSmallPath;

    /**
     * coverSmallPath is not set by the constructor; it stays null until setCoverSmallPath is
     * called.
     */
    public String getCoverSmallPath() {
        return coverSmallPath;
    }

    public void setCoverSmallPath(String coverSmallPath) {
        this.coverSmallPath = coverSmallPath;
    }

    public Course getCourseBrief() {
        return courseBrief;
    }

    public void setCourseBrief(Course courseBrief) {
        this.courseBrief = courseBrief;
    }

    public ShareData(JSONObject jsonObject) {
        this.playId = JSONUitl.getString(jsonObject, KEY_PLAY_ID);
        // The parameter is reassigned to the nested course object, so every later read below uses
        // keys inside course, not the outer object.
        jsonObject = JSONUitl.getJSONObject(jsonObject, KEY_COURSE);
        this.calorie = JSONUitl.getString(jsonObject, KEY_CALORIE);
        this.startTime = JSONUitl.getString(jsonObject, KEY_START_TIME);
        // UserBrief and Course are built from the nested objects exactly as returned, with no null
        // check here.
        this.userBrief = new UserBrief(JSONUitl.getJSONObject(jsonObject, KEY_USER));
        this.courseBrief = new Course(JSONUitl.getJSONObject(jsonObject, KEY_COURSE_BRIEF));
        JSONObject temp = JSONUitl.getJSONObject(jsonObject, KEY_TARGETS);
        this.targets = new ArrayList<String[]>();
        LocaltionData target;
        JSONObject temp1;
        // One entry is added per key, in the order temp.keys() returns them.
        for (Iterator key = temp.keys(); key.hasNext(); ) {
            String keyStr = key.next().toString();
            temp1 = JSONUitl.getJSONObject(temp, keyStr);
            String keyStr1 = "";
            // A key with no TargetMap entry falls back to its raw text. Example:
            // {"k1":{"value":"30"}} with no mapping for k1 adds ["k1", "30"]; with a mapping, the
            // first element becomes that LocaltionData's getName().
            target = Constants.TargetMap.get(keyStr);
            if (target != null) {
                keyStr1 = target.getName();
            } else {
                keyStr1 = keyStr;
            }
            this.targets.add(new String[]{keyStr1, JSONUitl.getString(temp1, KEY_VALUE)});
        }
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getPlayId() {
        return playId;
    }

    public void setPlayId(String playId) {
        this.playId = playId;
    }

    public List<String[]> getTargets() {
        return targets;
    }

    public void setTargets(List<String[]> targets) {
        this.targets = targets;
    }

    public String getCalorie() {
        return calorie;
    }

    public void setCalorie(String calorie) {
        this.calorie = calorie;
    }

    public UserBrief getUserBrief() {
        return userBrief;
    }

    public void setUserBrief(UserBrief userBrief) {
        this.userBrief = userBrief;
    }
}
