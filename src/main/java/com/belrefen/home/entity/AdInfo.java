/*
 * Holds one advertisement entry read from a JSON object and exposes its fields through getters;
 * the no-argument constructor leaves every field at its Java default.
 */
package com.belrefen.home.entity;

import org.json.JSONObject;

public class AdInfo {
    private String title;
    private int type;
    private int isUrl;//0：非链接，1：是链接
    private String picUrl;
    private String url;
    private int fid;
    private String summary;


    public AdInfo() {

    }

    /**
     * Missing keys do not throw: optString yields an empty string and optInt yields 0, so an
     * absent isurl makes isUrl() return false.
     */
    public AdInfo(JSONObject data) {
        title = data.optString("title");
        type = data.optInt("type");
        isUrl = data.optInt("isurl");
        picUrl = data.optString("pic_url");
        url = data.optString("url");
        fid = data.optInt("fid");
        summary = data.optString("summary");
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public boolean isUrl() {
        return isUrl == 1;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public String getUrl() {
        return url;
    }

    public int getFid() {
        return fid;
    }

    public String getSummary() {
        return summary;
    }
}
