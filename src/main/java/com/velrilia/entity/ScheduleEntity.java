/*
 * One day of a calendar schedule: the date, an isToday flag, a played flag, the stage id, the week
 * count, and a CourseTinyEntity for that day's course. toString prints every field.
 */
package com.velrilia.entity;

/**日历课表
 */
public class ScheduleEntity {
    private String date;
    /**
     * isToday and played are unparsed strings, so callers compare their text.
     */
    private String isToday;
    private String played;
    // 阶段，实现去对应的阶段
    private String stageId;
    // 那天属于那周
    private String weekCoun;
    /**
     * Stays null until setCourseTiny is called; the getter returns the same instance that was set.
     */
    private CourseTinyEntity courseTiny;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getIsToday() {
        return isToday;
    }

    public void setIsToday(String isToday) {
        this.isToday = isToday;
    }

    public String getPlayed() {
        return played;
    }

    public void setPlayed(String played) {
        this.played = played;
    }

    public String getStageId() {
        return stageId;
    }

    public void setStageId(String stageId) {
        this.stageId = stageId;
    }

    public String getWeekCoun() {
        return weekCoun;
    }

    public void setWeekCoun(String weekCoun) {
        this.weekCoun = weekCoun;
    }

    public CourseTinyEntity getCourseTiny() {
        return courseTiny;
    }

    public void setCourseTiny(CourseTinyEntity courseTiny) {
        this.courseTiny = courseTiny;
    }

    @Override
    public String toString() {
        return "ScheduleEntity [date=" + date + ", ext=, isToday=" + isToday + ", played=" + played + ", stageId=" + stageId
                + ", weekCoun=" + weekCoun + ", courseTiny=" + courseTiny + "]";
    }

}
