/*
 * Status summary of a user for the messages screen: play calorie, duration and times as strings,
 * the user's UserTinyEntity, a CalorieLvEntity level and an isFollowed flag. Each field has a
 * plain getter and setter.
 */
package com.velrilia.entity;

/**
 * 消息=》状态信息=》云客 Entity
 */
public class UserStatusBriefEntity {
    /**
     * The play totals are strings, so sums or comparisons need parsing, and this class fixes no
     * units for them.
     */
    private String playCalorie;
    private String playDuration;
    private String playTimes;
    private UserTinyEntity userTiny;
    private CalorieLvEntity calorieLv;
    /**
     * isFollowed is an unparsed string; setting it does not change userTiny.
     */
    private String isFollowed;

    public CalorieLvEntity getCalorieLv() {
        return calorieLv;
    }

    public void setCalorieLv(CalorieLvEntity calorieLv) {
        this.calorieLv = calorieLv;
    }

    public String getPlayCalorie() {
        return playCalorie;
    }

    public void setPlayCalorie(String playCalorie) {
        this.playCalorie = playCalorie;
    }

    public UserTinyEntity getUserTiny() {
        return userTiny;
    }

    public void setUserTiny(UserTinyEntity userTiny) {
        this.userTiny = userTiny;
    }

    public String getPlayDuration() {
        return playDuration;
    }

    public void setPlayDuration(String playDuration) {
        this.playDuration = playDuration;
    }

    public String getPlayTimes() {
        return playTimes;
    }

    public void setPlayTimes(String playTimes) {
        this.playTimes = playTimes;
    }

    public String getIsFollowed() {
        return isFollowed;
    }

    public void setIsFollowed(String isFollowed) {
        this.isFollowed = isFollowed;
    }
}
