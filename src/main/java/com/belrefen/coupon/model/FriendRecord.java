/*
 * Record of one invited friend, parsed from JSON. A null object leaves every field at its default.
 */
package com.belrefen.coupon.model;

import org.json.JSONObject;

/**
 * <p/>
 * 功能: 朋友的基本信息
 */
public class FriendRecord {
    private int boleId;//邀请成功的用户bole_id
    private long regDate;//注册时间
    private int friendId;//邀请成功的用户id
    private int used;
    private String friendPhone;//邀请成功的用户手机号

    public FriendRecord(){}
    public FriendRecord(JSONObject json) {
        if (json != null) {
            this.boleId = json.optInt("bole_id");
            this.regDate = json.optLong("regdate");
            this.friendId = json.optInt("friend_id");
            this.used = json.optInt("is_used");
            this.friendPhone = json.optString("friend_phone");
        }
    }

    public boolean isUsed() {
        // Only 1 counts as used. Values of 0 or 2, or a missing is_used (read as 0), all give
        // false.
        return used ==1;
    }

    public long getRegDate() {
        return regDate;
    }

    public String getFriendPhone() {
        return friendPhone;
    }
}
