/*
 * A coupon parsed from one JSON object. The checked flag, the only field with a setter, is UI
 * selection state and is not read from the JSON.
 */
package com.belrefen.coupon.model;

import com.belrefen.common.util.DateUtil;

import org.json.JSONObject;

/**
 * <p/>
 * 功能: 优惠券信息
 */
public class CouponInfo {
    private long userCouponsId;//用户优惠券id
    private long startTime;//开始时间
    private long endTime;//结束时间
    private String code;//优惠券
    private String batchName;//优惠券标题
    private int status;
    private double money;//优惠券面额
    private boolean checked;

    /**
     * The opt getters never throw on missing keys. Absent numbers become 0, absent strings become
     * "", and a missing yhmoney becomes NaN.
     */
    public CouponInfo(JSONObject jsonObject) {
        this.userCouponsId = jsonObject.optLong("user_coupons_id");
        this.code = jsonObject.optString("code");
        this.status = jsonObject.optInt("status");
        this.startTime = jsonObject.optLong("starttime");
        this.endTime = jsonObject.optLong("endtime");
        this.money = jsonObject.optDouble("yhmoney");
        this.batchName = jsonObject.optString("batchname");
    }

    public long getUserCouponsId() {
        return userCouponsId;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getBatchName() {
        return batchName;
    }

    public String getCode() {
        return code;
    }

    public int getStatus() {
        return status;
    }

    public double getMoney() {
        return money;
    }

    public String getDateRange() {
        // Times are stored in seconds and converted to milliseconds for formatting; for example,
        // 1500 becomes 1,500,000. The result joins the two formatted dates with "-".
        long l = startTime * 1000;
        String start = DateUtil.formatDotDate(l);
        l = endTime * 1000;
        String end = DateUtil.formatDotDate(l);
        return start + "-" + end;
    }

    public boolean isChecked() {
        return checked;
    }
}
