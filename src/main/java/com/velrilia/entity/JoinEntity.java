/*
 * Keeps totalNum apart from userLists, and nothing here ties the count to the list's size, so the
 * two can differ.
 */
package com.velrilia.entity;

import java.util.ArrayList;

/**
 * 加入信息：totalNum总数，userLists加入用户列表
 */
public class JoinEntity {
    private String totalNum;
    private ArrayList<UserBriefEntity> userLists;

    public String getTotalNum() {
        return totalNum;
    }

    public void setTotalNum(String totalNum) {
        this.totalNum = totalNum;
    }

    public ArrayList<UserBriefEntity> getUserLists() {
        return userLists;
    }

    public void setUserLists(ArrayList<UserBriefEntity> userLists) {
        this.userLists = userLists;
    }
}
