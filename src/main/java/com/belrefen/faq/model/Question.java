/*
 * Holds one FAQ question built from a JSON object. The constructor fills the list-level fields,
 * and updateFromJson later overwrites the like state and adds the share and content URLs. The like
 * flag and count also have setters, so the UI can change them at once and roll them back if the
 * server request fails.
 */
package com.belrefen.faq.model;

import org.json.JSONObject;

public class Question {

    private long   questionId;
    private String question;
    /**
     * Like flag: the UI code treats 1 as liked and sets it to 0 or 1 when toggling.
     */
    private int    isLike;
    private int    allLikeNum;
    private int    hasImg;
    private String subjectName;
    private String headUrl;
    private String nickname;
    private String contentUrl;
    private String shareTitle;
    private String shareUrl;
    private String shareContent;

    public long getQuestionId() {
        return questionId;
    }

    public void setLike(int isLike) {
        this.isLike = isLike;
    }

    public Question() {

    }

    /**
     * The opt* getters yield 0 or an empty string for missing keys, so a partial object never
     * throws. The share fields and contentUrl stay null here and are filled only by
     * updateFromJson.
     */
    public Question(JSONObject object) {
        questionId = object.optLong("question_id");
        question = object.optString("question");
        isLike = object.optInt("is_like");
        hasImg = object.optInt("has_img");
        allLikeNum = object.optInt("all_like_num");
        headUrl = object.optString("headurl");
        nickname = object.optString("nickname");
        subjectName = object.optString("subject_name");
    }

    /**
     * Leaves the question text, image flag, subject and author fields as the constructor set them,
     * and refreshes only the like state plus the detail-only URLs and share text.
     */
    public void updateFromJson(JSONObject object) {
        isLike = object.optInt("is_like");
        allLikeNum = object.optInt("all_like_num");
        shareUrl = object.optString("share_url");
        shareTitle = object.optString("share_title");
        shareContent = object.optString("share_content");
        contentUrl = object.optString("content_url");
    }

    public String getQuestion() {
        return question;
    }

    public void setAllLikeNum(int allLikeNum) {
        this.allLikeNum = allLikeNum;
    }

    public int getLike() {
        return isLike;
    }

    public int getAllLikeNum() {
        return allLikeNum;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public String getNickname() {
        return nickname;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public int getHasImg() {
        return hasImg;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public String getShareTitle() {
        return shareTitle;
    }

    public String getShareContent() {
        return shareContent;
    }

}
