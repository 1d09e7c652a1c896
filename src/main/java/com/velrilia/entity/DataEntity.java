/*
 * Shared body for the latest-notice list and the home login response: birthId and birthType
 * strings, a flag marking whether a notice carries comments, a list of CousersEntity courses, and
 * the FlowFlags prompt settings. Each field is set on its own, and any field not set stays null.
 */
package com.velrilia.entity;

import java.util.ArrayList;

/**获取最新通知列表<接口> Entity，logindata<首页login接口> Entity
 */
public class DataEntity {

    private String birthId;
    private String birthType;
    // 通知列表属性（标识，表示该通知是否带评论信息）
    private String commentBirthType;

    /**
     * The setter keeps the caller's list and the getter returns that same instance, so edits
     * through either are seen by both.
     */
    private ArrayList<CousersEntity> courses;

    private FlowFlags flowFlags;

    public String getBirthId() {
        return birthId;
    }

    public void setBirthId(String birthId) {
        this.birthId = birthId;
    }

    public String getBirthType() {
        return birthType;
    }

    public void setBirthType(String birthType) {
        this.birthType = birthType;
    }

    public ArrayList<CousersEntity> getCourses() {
        return courses;
    }

    public void setCourses(ArrayList<CousersEntity> courses) {
        this.courses = courses;
    }

    public String getCommentBirthType() {
        return commentBirthType;
    }

    public void setCommentBirthType(String commentBirthType) {
        this.commentBirthType = commentBirthType;
    }

    public FlowFlags getFlowFlags() {
        return flowFlags;
    }

    public void setFlowFlags(FlowFlags flowFlags) {
        this.flowFlags = flowFlags;
    }

    @Override
    public String toString() {
        return "DataEntity [courses=" + courses + ", commentBirthType=" + commentBirthType + ", flowFlags=" + flowFlags + "]";
    }
    
    
}
