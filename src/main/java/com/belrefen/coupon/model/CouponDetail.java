/*
 * Holds one coupon activity read from a JSON object. The constructor copies nine fields by key,
 * and the getters return them unchanged.
 */
package com.belrefen.coupon.model;

import org.json.JSONObject;

/**
 * <p/>
 * 功能: 优惠活动信息 ("我的"页活动列表中的一项; type 1 为邀请有礼, 其他为网页活动)
 */
public class CouponDetail {
    /**
     * Compared with 1 to tell an invite activity from a web-page activity.
     */
    private int type;//活动类型, 1:邀请有礼
    private long ruleId;//兑换规则id
    private String name;//菜单名称
    private String title;//标题
    private String url;//活动网页
    private String ruleHtml;//活动规则(html)
    private String shareUrl;//分享链接
    private String shareTitle;//分享标题
    private String shareText;//分享内容

    /**
     * With null input every field keeps its default: 0 for type and ruleId, null for the strings.
     * A key missing from a non-null object gives 0 or an empty string, because the opt getters
     * never throw.
     */
    public CouponDetail(JSONObject json) {
        if (json != null) {
            this.type = json.optInt("type");
            this.ruleId = json.optLong("rule_id");
            this.name = json.optString("name");
            this.title = json.optString("title");
            this.url = json.optString("url");
            this.ruleHtml = json.optString("rule_html");
            this.shareUrl = json.optString("share_url");
            this.shareTitle = json.optString("share_title");
            this.shareText = json.optString("share_text");
        }
    }

    public int getType() {
        return type;
    }

    public long getRuleId() {
        return ruleId;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getRuleHtml() {
        return ruleHtml;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public String getShareTitle() {
        return shareTitle;
    }

    public String getShareText() {
        return shareText;
    }
}
