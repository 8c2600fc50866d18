/*
 * Sends a friend's invite code to the members checkGuid endpoint for the current student. The
 * reply data is not read.
 */
package com.belrefen.coupon.request;

import android.support.v4.util.ArrayMap;

import com.belrefen.account.UserInfo;
import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.util.http.ResponseCallback;

import java.util.Map;

/**
 * 校验好友邀请码 (members/checkGuid), 只读回复的 msg
 */
public class CouponStatusRequest extends JsonApiRequest {

    private final String apiName = "checkGuid";
    private String code;

    public CouponStatusRequest(ResponseCallback callback, short requestCode, String code) {
        super(callback, requestCode);
        this.code = code;
    }

    @Override
    protected Map<String, String> buildParams() {
        url = ApiUrls.membersUrl + apiName;
        Map<String, String> map = new ArrayMap<>();
        map.put("student_id", String.valueOf(UserInfo.getInstance().getStudentId()));
        // The value kept in the field named code goes out under the parameter name guid.
        map.put("guid", code);
        setTokenKey(apiName);
        return map;
    }

    @Override
    protected void parseData(String data) {
    }
}
