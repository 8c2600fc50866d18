/*
 * Asks the members exchangeCoupon endpoint to redeem the rule with the given id for the current
 * student; nothing is read from the reply data.
 */
package com.belrefen.coupon.request;

import android.support.v4.util.ArrayMap;

import com.belrefen.account.UserInfo;
import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.util.http.ResponseCallback;

import java.util.Map;

/**
 * 用邀请成功的好友兑换优惠券 (members/exchangeCoupon), 只读回复的 msg
 */
public class ExchangeCouponRequest extends JsonApiRequest {

    private final String apiName = "exchangeCoupon";
    private long ruleId;

    /**
     * Unlike the other coupon requests, the id comes before the request code here, so positional
     * calls must follow this order.
     */
    public ExchangeCouponRequest(ResponseCallback callback, long ruleId, short code) {
        super(callback, code);
        this.ruleId = ruleId;
    }

    @Override
    protected Map<String, String> buildParams() {
        url = ApiUrls.membersUrl + apiName;
        Map<String, String> map = new ArrayMap<>();
        map.put("student_id", String.valueOf(UserInfo.getInstance().getStudentId()));
        // Sent as a decimal string; an unset rule id of 0 is still sent.
        map.put("rule_id", String.valueOf(ruleId));
        setTokenKey(apiName);
        return map;
    }

    @Override
    protected void parseData(String data) {
    }
}
