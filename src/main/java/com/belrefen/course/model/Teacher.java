/*
 * Holds one teacher entry from a live session's teacher_info array: name, head image URL and
 * summary, with empty strings for absent keys.
 */
package com.belrefen.course.model;

import java.io.Serializable;

import org.json.JSONObject;

public class Teacher implements Serializable {

    private String name;
    private String headUrl;
    private String summary;

    public Teacher(JSONObject json) {
        name = json.optString("name");
        headUrl = json.optString("headurl");
        summary = json.optString("summary");
    }

    public String getName() {
        return name;
    }

    public String getHeadUrl() {
        return headUrl;
    }
}
