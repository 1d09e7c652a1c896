/*
 * Holds a progress report as plain fields with no constructor logic and no JSON parsing, so every
 * value comes from the setters. Until set, the ints read 0, the booleans false, and the list and
 * maps null, so readers must allow for a report that was never filled. Unlike RecordBrief,
 * passedNum and percent are ints here.
 */
package com.velrilia.data;

import com.velrilia.util.MySerializable;

import java.util.List;
import java.util.Map;

public class Report implements MySerializable {

    /**
     * 序列化ID
     */
    private static final long serialVersionUID = 106L;
    /**
     * 已达成次数
     */
    private int passedNum;

    /**
     * 进度百分比
     */
    private int percent;

    /**
     * 判断是否是自己的
     * true 自己 false 他人
     */
    private boolean isMe;

    /**
     * 是否已经结束
     */
    private boolean ending;

    /**
     * 达成情况统计
     */
    private List<Map<String, Object>> targetReports;

    /**
     * 用户简介
     */
    private Map<String, String> userBrief;

    /**
     * 记录详情
     */
    private Map<String, String> recordDetail;

    /**
     * 意图简单信息
     */
    private Map<String, String> sourceIntent;

    /**
     * beTargets
     */
    private Map<String, String> beTargets;

    /**
     * afTargets
     */
    private Map<String, String> afTargets;

    /**
     * 对比 compares
     */
    private Map<String, String> compares;

    public int getPassedNum() {
        return passedNum;
    }

    public void setPassedNum(int passedNum) {
        this.passedNum = passedNum;
    }

    /**
     * percent is a plain int; nothing here keeps it within 0 to 100.
     */
    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    /**
     * The boolean field isMe gets the accessor pair isMe() and setMe(boolean), the JavaBeans shape
     * for a boolean property named me.
     */
    public boolean isMe() {
        return isMe;
    }

    public void setMe(boolean me) {
        isMe = me;
    }

    public boolean isEnding() {
        return ending;
    }

    public void setEnding(boolean ending) {
        this.ending = ending;
    }

    /**
     * Each entry is a map with Object values, so callers must cast what they read; the list is
     * returned and stored by reference.
     */
    public List<Map<String, Object>> getTargetReports() {
        return targetReports;
    }

    public void setTargetReports(List<Map<String, Object>> targetReports) {
        this.targetReports = targetReports;
    }

    /**
     * All map getters and setters pass the same instance through, with no copy and no null check.
     */
    public Map<String, String> getUserBrief() {
        return userBrief;
    }

    public void setUserBrief(Map<String, String> userBrief) {
        this.userBrief = userBrief;
    }

    public Map<String, String> getRecordDetail() {
        return recordDetail;
    }

    public void setRecordDetail(Map<String, String> recordDetail) {
        this.recordDetail = recordDetail;
    }

    public Map<String, String> getSourceIntent() {
        return sourceIntent;
    }

    public void setSourceIntent(Map<String, String> sourceIntent) {
        this.sourceIntent = sourceIntent;
    }

    public Map<String, String> getBeTargets() {
        return beTargets;
    }

    public void setBeTargets(Map<String, String> beTargets) {
        this.beTargets = beTargets;
    }

    public Map<String, String> getAfTargets() {
        return afTargets;
    }

    public void setAfTargets(Map<String, String> afTargets) {
        this.afTargets = afTargets;
    }

    public Map<String, String> getCompares() {
        return compares;
    }

    public void setCompares(Map<String, String> compares) {
        this.compares = compares;
    }
}
