/*
 * Holds one audio entry and its optional teacher list, filled either from a server JSON object
 * through fromJson or field by field through the setters. The playback key is set afterwards with
 * setKeyIv, and the done status and note are also set only through setters, because fromJson reads
 * neither of them.
 */
package com.belrefen.knowledge.model;

import com.belrefen.course.model.Teacher;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 音频
 */
public class KnowledgeAudio implements Serializable {

	//是否加密
	private int encrypted;
	//是否免费 1:免费
	private int free;
	//音频播放时长
	private long audioTimes;
	/**
	 * Null unless the JSON had a non-empty teacher_info array; stays null when that array is
	 * absent or empty.
	 */
	private List<Teacher> teachers;
	//音频地址
	private String audioUrl;
	private long partId;
	private long audioId;
	private long modifyDate;

	private String freeUrl;
	private String title;
	private String keyIv;
	// 状态，1 为完成
	private int status;
	private String note;

	public KnowledgeAudio() {
	}

	public KnowledgeAudio(JSONObject obj) {
		fromJson( obj );
	}

	public String getTitle() {
		return title;
	}


	public void setStatus(int status) {
		this.status = status;
	}

	public void setPartId(long partId) {
		this.partId = partId;
	}

	public void setKeyIv(String keyIv) {
		this.keyIv = keyIv;
	}

	/**
	 * Reads each field with opt* calls, so a missing key becomes 0 or an empty string instead of
	 * throwing; keyIv, status and note keep whatever they held before.
	 */
	public void fromJson( JSONObject obj ) {
		title = obj.optString("title");
		modifyDate = obj.optLong("modifydate");
		encrypted = obj.optInt("is_encryption");
		audioUrl = obj.optString("audio_url");
		freeUrl = obj.optString("free_url");
		audioTimes = obj.optLong("audio_times");
		free =obj.optInt("is_free");
		partId = obj.optLong("part_id");
		audioId = obj.optInt("audio_id");
		JSONArray array = obj.optJSONArray("teacher_info");
		// A missing or empty array leaves teachers untouched, so reusing this object can keep an
		// older list; null entries are skipped.
		if (array != null && array.length() > 0) {
			teachers = new ArrayList<Teacher>();
			for(int i = 0; i < array.length(); ++i) {
				JSONObject teacherJsonObject = array.optJSONObject(i);
				if(teacherJsonObject != null) {
					teachers.add(new Teacher(teacherJsonObject));
				}
			}
		}
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getFreeUrl() {
		return freeUrl;
	}

	/**
	 * Only the value 1 counts as free; 0 or any other number gives false.
	 */
	public Boolean isFree() {
		return free == 1;
	}

	public long getPartId() {
		return partId;
	}

	public long getAudioId() {
		return audioId;
	}

	public List< Teacher > getTeachers() {
		return teachers;
	}

	public long getModifyDate() {
		return modifyDate;
	}

	public String getKeyIv() {
		return keyIv;
	}

	public boolean isDone() {
		return status == 1;
	}

	public String getNote() {
		return note;
	}
}
