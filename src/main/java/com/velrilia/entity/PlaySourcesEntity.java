/*
 * Describes the playback source for a course: the course type, playId, video URL, and an
 * EventsEntity holding the process and notice lists for that play.
 */
package com.velrilia.entity;

public class PlaySourcesEntity {
    // 课程类型：1计时课，2单节课
    private String courseType;
    private String playId;
    private String videoUrl;
    private EventsEntity events;

    /**
     * Returns the type as a string, so callers compare it against the text codes listed at the
     * field.
     */
    public String getCourseType() {
        return courseType;
    }

    public void setCourseType(String courseType) {
        this.courseType = courseType;
    }

    public String getPlayId() {
        return playId;
    }

    public void setPlayId(String playId) {
        this.playId = playId;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public EventsEntity getEvents() {
        return events;
    }

    public void setEvents(EventsEntity events) {
        this.events = events;
    }

}
