/*
 * Turns one course events JSON object into typed event lists, reading one array each for audio,
 * counter, notice and process. Each getter reads its array afresh from the stored object, builds a
 * new list in array order and copies named fields into a new event per entry. The getters share no
 * state besides the object, so they can be called in any order and repeatedly.
 */
package com.velrilia.parse;

import com.velrilia.data.event.AudioEvent;
import com.velrilia.data.event.CounterEvent;
import com.velrilia.data.event.NoticeEvent;
import com.velrilia.data.event.ProcessEvent;
import com.velrilia.util.JSONUitl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 解析课程事件
 * 
 *
 */
public class ParseEvent {
	/**
	 * Each key names the array inside the events object that one getter reads.
	 */
	public static final String EVENT_KEY_AUDIO = "audio";
	public static final String EVENT_KEY_COUNTER = "counter";
	public static final String EVENT_KEY_NOTICE = "notice";
	public static final String EVENT_KEY_PROCESS = "process";

	/**
	 * Only read after construction, so each getter call reparses from the same source.
	 */
	private JSONObject events;

	public ParseEvent(JSONObject events) {
		this.events = events;
	}

	public List<AudioEvent> getAudioEvents() {
		JSONArray jsonArray = JSONUitl.getJSONArray(this.events, EVENT_KEY_AUDIO);
		List<AudioEvent> res = new ArrayList<AudioEvent>();
		// One AudioEvent per array entry, so the list has as many items as the array and keeps its
		// order.
		for (int i = 0; i < jsonArray.length(); i++) {
			AudioEvent tmp = new AudioEvent();
			JSONObject audioEvent = JSONUitl.getJSONObject(jsonArray, i);
			tmp.setStartTime(JSONUitl.getInt(audioEvent, "startTime"));
			tmp.setAudioUrl(JSONUitl.getString(audioEvent, "audio"));
			res.add(tmp);
		}
		return res;
	}

	public List<CounterEvent> getCounterEvents() {
		JSONArray jsonArray = JSONUitl.getJSONArray(this.events, EVENT_KEY_COUNTER);
		List<CounterEvent> res = new ArrayList<CounterEvent>();
		for (int i = 0; i < jsonArray.length(); i++) {
			CounterEvent tmp = new CounterEvent();
			JSONObject counterEvent = JSONUitl.getJSONObject(jsonArray, i);
			tmp.setStartTime(JSONUitl.getInt(counterEvent, "startTime"));
			tmp.setDuration(JSONUitl.getInt(counterEvent, "duration"));
			tmp.setMetric(JSONUitl.getString(counterEvent, "metric"));
			tmp.setTitle(JSONUitl.getString(counterEvent, "title"));
			// The value is read as a string and converted separately, so a bad value does not stop
			// the rest of the entry or the loop.
			String value = JSONUitl.getString(counterEvent, "value");
			try {
				// For example, "12" gives 12, while "12.5" or "abc" throws and is caught below.
				tmp.setValue(Integer.valueOf(value));
			} catch (Exception e) {
				// a missing or non-numeric value leaves the counter value unset
			}
			res.add(tmp);
		}
		return res;
	}

	public List<NoticeEvent> getNoticeEvents() {
		JSONArray jsonArray = JSONUitl.getJSONArray(this.events, EVENT_KEY_NOTICE);
		List<NoticeEvent> res = new ArrayList<NoticeEvent>();
		for (int i = 0; i < jsonArray.length(); i++) {
			NoticeEvent tmp = new NoticeEvent();
			JSONObject noticeEvent = JSONUitl.getJSONObject(jsonArray, i);
			// Notice events read startTime, duration and subTitle only, with no title or end time.
			tmp.setStartTime(JSONUitl.getInt(noticeEvent, "startTime"));
			tmp.setDuration(JSONUitl.getInt(noticeEvent, "duration"));
			tmp.setSubTitle(JSONUitl.getString(noticeEvent, "subTitle"));
			res.add(tmp);
		}
		return res;
	}

	public List<ProcessEvent> getProcessEvents() {
		JSONArray jsonArray = JSONUitl.getJSONArray(this.events, EVENT_KEY_PROCESS);
		List<ProcessEvent> res = new ArrayList<ProcessEvent>();
		for (int i = 0; i < jsonArray.length(); i++) {
			ProcessEvent tmp = new ProcessEvent();
			JSONObject noticeEvent = JSONUitl.getJSONObject(jsonArray, i);
			// Unlike the notice entries, process entries also carry endTime, title and an int
			// style.
			tmp.setStartTime(JSONUitl.getInt(noticeEvent, "startTime"));
			tmp.setEndTime(JSONUitl.getInt(noticeEvent, "endTime"));
			tmp.setDuration(JSONUitl.getInt(noticeEvent, "duration"));
			tmp.setSubTitle(JSONUitl.getString(noticeEvent, "subTitle"));
			tmp.setTitle(JSONUitl.getString(noticeEvent, "title"));
			tmp.setStyle(JSONUitl.getInt(noticeEvent, "style"));
			res.add(tmp);
		}
		return res;
	}
}
