/*
 * Describes one live session of a course part, parsed once from JSON: times, status, live and
 * playback URLs, source id, encryption type and the teacher list. CoursePresenter reads the
 * status, URLs, source id and encryption type to decide how an item is opened, and getTimeText
 * turns the stored times into display text.
 */
package com.belrefen.course.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.belrefen.common.util.DateUtil;

public class LiveInfo implements Serializable {

    private int         liveId;
    private long        startDate;
    private long        endDate;
    private int         nowStatus;
    private String      liveUrl;
    private int         liveType;
    private String      playbackUrl;
    private String      sourceId;
    private int         encType;

    /**
     * Stays null when teacher_info is absent or empty, so callers of getTeachers must handle null
     * as well as a list.
     */
    private List<Teacher> teachers;

    public LiveInfo(JSONObject json) {
        liveId = json.optInt("live_id");
        startDate = json.optLong("start_date");
        endDate = json.optLong("end_date");
        nowStatus = json.optInt("now_status");
        liveUrl = json.optString("live_url");
        playbackUrl = json.optString("playback_url");
        liveType = json.optInt("live_type");
        this.sourceId = json.optString("sourceid");
        encType = json.optInt("enctype");

        JSONArray array = json.optJSONArray("teacher_info");
        if (array != null && array.length() > 0) {
            teachers = new ArrayList<Teacher>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                // Array entries that are not JSON objects are skipped rather than failing the
                // whole parse.
                if (object != null) {
                    teachers.add(new Teacher(object));
                }
            }
        }
    }

    public int getLiveId() {
        return liveId;
    }

    public String getLiveUrl() {
        return liveUrl;
    }

    public String getPlaybackUrl() {
        return playbackUrl;
    }

    public int getNowStatus() {
        return nowStatus;
    }

    public int getLiveType() {
        return liveType;
    }

    public String getSourceId() {
        return sourceId;
    }

    public int getEncType() {
        return encType;
    }

    public List<Teacher> getTeachers() {
        return teachers;
    }

    /**
     * Joins the date text built from startDate multiplied by 1000, two spaces, then the start and
     * end time texts separated by a hyphen.
     */
    public String getTimeText() {
        return DateUtil.formatDotDate(startDate * 1000L) + "  "
                + DateUtil.formatHourMinute(startDate) + "-"
                + DateUtil.formatHourMinute(endDate);
    }

}
