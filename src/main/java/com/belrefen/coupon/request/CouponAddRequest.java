/*
 * Sends a coupon code for the current student to the members addCoupon endpoint. parseData reads
 * nothing, so the request adds no fields of its own to the result.
 */
package com.belrefen.coupon.request;

import android.support.v4.util.ArrayMap;

import com.belrefen.account.UserInfo;
import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.util.http.ResponseCallback;

import java.util.Map;

/**
 * 兑换优惠券码 (members/addCoupon), 只读回复的 msg
 */
public class CouponAddRequest extends JsonApiRequest {

    private final String apiName = "addCoupon";
    private String code;

    public CouponAddRequest(ResponseCallback callback, short requestCode, String code) {
        super(callback, requestCode);
        this.code = code;
    }

    @Override
    protected Map<String, String> buildParams() {
        url = ApiUrls.membersUrl + apiName;
        Map<String, String> map = new ArrayMap<>();
        map.put("student_id", String.valueOf(UserInfo.getInstance().getStudentId()));
        // The code is sent as given, without trimming or validation.
        map.put("code", code);
        setTokenKey(apiName);
        return map;
    }

    @Override
    protected void parseData(String data) {
    }
}
