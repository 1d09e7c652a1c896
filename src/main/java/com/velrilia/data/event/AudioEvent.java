/*
 * Holds the start offset in seconds and the audio URL for a course's audio playback, with public
 * constants giving the key name for each of the two fields.
 */
package com.velrilia.data.event;

import com.velrilia.util.MySerializable;

/**课程音频播放信息
 */
public class AudioEvent implements MySerializable{
	/**播放起始时间：秒*/
	public static  final String KEY_START_TIME="startTime";
	/**音频url*/
	public static  final String KEY_AUDIO_URL="audio";
	/**
	 * Version id used by Java serialization; changing it stops earlier serialized instances from
	 * being read back.
	 */
	private static final long serialVersionUID = 107L;
	/**播放起始时间：秒*/
	private int startTime;
	/**音频url*/
	private String audioUrl;


	public int getStartTime() {
		return startTime;
	}
	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}
	public String getAudioUrl() {
		return audioUrl;
	}
	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}

}
