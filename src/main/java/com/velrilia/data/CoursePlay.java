/*
 * Holds what a course playback needs: two video URLs (videoUrl and videoLowUrl), a play id, the
 * course type and four typed event lists. The constructor reads the scalar fields through
 * JSONUitl. It then hands the nested events object to ParseEvent and takes the audio, counter,
 * notice and process lists from it, keeping no reference to the parser afterwards. Setters let any
 * of these values be replaced later.
 */
package com.velrilia.data;

import com.velrilia.data.event.AudioEvent;
import com.velrilia.data.event.CounterEvent;
import com.velrilia.data.event.NoticeEvent;
import com.velrilia.data.event.ProcessEvent;
import com.velrilia.parse.ParseEvent;
import com.velrilia.util.JSONUitl;
import com.velrilia.util.MySerializable;

import java.util.List;

import org.json.JSONObject;

public class CoursePlay implements MySerializable {

	private static final long serialVersionUID = 120L;
	/**
	 * These key names are public, static and not final, so code elsewhere can reassign them and
	 * change which JSON fields later constructions read.
	 */
	public static String KEY_VIDEO_URL = "videoUrl";
	public static String KEY_VIDEO_URL_LOW = "videoLowUrl";
	public static String KEY_PLAY_ID = "playId";
	public static String KEY_COURSE_TYPE = "courseType";
	
	public static String KEY_EVENTS = "events";
	
	private String videoUrl;
	private String videoLowUrl;
	private String playId;
	private String courseType;
	
	private List<AudioEvent> audioEvents;
	private List<CounterEvent> counterEvents;
	private List<NoticeEvent> noticeEvents;
	private List<ProcessEvent> processEvents;

	public CoursePlay(JSONObject data) {
		this.videoUrl = JSONUitl.getString(data, KEY_VIDEO_URL);
		this.videoLowUrl= JSONUitl.getString(data, KEY_VIDEO_URL_LOW);
		this.playId = JSONUitl.getString(data, KEY_PLAY_ID);
		this.courseType = JSONUitl.getString(data, KEY_COURSE_TYPE);
		
		// The events object goes to ParseEvent exactly as returned, with no check here, so
		// ParseEvent alone decides what an absent events field produces.
		JSONObject obj = JSONUitl.getJSONObject(data, KEY_EVENTS);
		
		ParseEvent pe = new ParseEvent(obj);
		
		// Each list is assigned straight from the matching ParseEvent getter.
		this.audioEvents = pe.getAudioEvents();
		this.counterEvents = pe.getCounterEvents();
		this.noticeEvents = pe.getNoticeEvents();
		this.processEvents = pe.getProcessEvents();	
	}

	public String getVideoLowUrl() {
		return videoLowUrl;
	}

	public void setVideoLowUrl(String videoLowUrl) {
		this.videoLowUrl = videoLowUrl;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public String getPlayId() {
		return playId;
	}

	public void setPlayId(String playId) {
		this.playId = playId;
	}

	public String getCourseType() {
		return courseType;
	}

	public void setCourseType(String courseType) {
		this.courseType = courseType;
	}

	public List<AudioEvent> getAudioEvents() {
		return audioEvents;
	}

	public void setAudioEvents(List<AudioEvent> audioEvents) {
		this.audioEvents = audioEvents;
	}

	public List<CounterEvent> getCounterEvents() {
		return counterEvents;
	}

	public void setCounterEvents(List<CounterEvent> counterEvents) {
		this.counterEvents = counterEvents;
	}

	public List<NoticeEvent> getNoticeEvents() {
		return noticeEvents;
	}

	public void setNoticeEvents(List<NoticeEvent> noticeEvents) {
		this.noticeEvents = noticeEvents;
	}

	public List<ProcessEvent> getProcessEvents() {
		return processEvents;
	}

	public void setProcessEvents(List<ProcessEvent> processEvents) {
		this.processEvents = processEvents;
	}

	/**
	 * Leaves out videoLowUrl; each event list is rendered through its own toString, so long event
	 * lists make a long string.
	 */
	@Override
	public String toString() {
		return "CoursePlay [videoUrl=" + videoUrl + ", playId=" + playId
				+ ", courseType=" + courseType + ", audioEvents=" + audioEvents
				+ ", counterEvents=" + counterEvents + ", noticeEvents="
				+ noticeEvents + ", processEvents=" + processEvents + "]";
	}

	
	
	
}
