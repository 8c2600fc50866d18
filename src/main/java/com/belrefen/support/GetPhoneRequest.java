/*
 * Requests a phone number with act=getPhone from ApiUrls.otherUrl; getResult returns the number
 * from the response, or the built-in default when the status is not 100.
 */
package com.belrefen.support;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import android.support.v4.util.ArrayMap;

import com.belrefen.common.api.ApiUrls;
import com.belrefen.util.http.RequestThread;
import com.belrefen.util.http.ResponseCallback;

public class GetPhoneRequest extends RequestThread {
    /**
     * Returned unchanged unless a response with status 100 arrives.
     */
    private String phone = "4000000000";
    private int statusCode;
    private String message;


    public GetPhoneRequest(ResponseCallback cb, short code) {
        super(cb, code);
    }


    @Override
    protected Map<String, String> buildParams() {
        url = ApiUrls.otherUrl;
        Map<String, String> map = new ArrayMap<>();
        map.put("act", "getPhone");
        return map;
    }

    @Override
    protected void onResult(String result) throws JSONException {
        JSONObject json = new JSONObject(result);
        // optInt gives 0 for a missing status, which keeps the default; malformed JSON throws
        // before phone changes.
        statusCode = json.optInt("status");
        message = json.optString("ret");
        if (statusCode == 100) {
            phone = json.optString("data");
        }
    }

    public String getResult() {
        return phone;
    }


}
