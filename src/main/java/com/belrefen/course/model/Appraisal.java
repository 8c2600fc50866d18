/*
 * Holds one course appraisal read from a JSON object: reviewer nickname, head image URL,
 * registration time, text and star count, all fixed at construction.
 */
package com.belrefen.course.model;

import org.json.JSONObject;

public class Appraisal {

    private String nickname;
    private String headUrl;
    private long   regDate;
    private String content;
    private int    stars;

    /**
     * Missing keys fall back to org.json defaults, so absent text fields become empty strings and
     * absent numbers become 0.
     */
    public Appraisal(JSONObject json) {
        nickname = json.optString("nickname");
        headUrl = json.optString("headurl");
        regDate = json.optLong("regdate");
        content = json.optString("content");
        stars = json.optInt("stars");
    }

    public String getNickname() {
        return nickname;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public long getRegDate() {
        return regDate;
    }

    public String getContent() {
        return content;
    }

    public int getStars() {
        return stars;
    }
}
