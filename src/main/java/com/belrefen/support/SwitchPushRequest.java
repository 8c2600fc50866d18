/*
 * Sends the given is_open_push value and the current student's id to the user API's switchPush
 * endpoint; parseData ignores the reply body.
 */
package com.belrefen.support;

import java.util.Map;

import android.support.v4.util.ArrayMap;

import com.belrefen.account.UserInfo;
import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.util.http.ResponseCallback;

public class SwitchPushRequest extends JsonApiRequest {
    private String pushOpen;

    public SwitchPushRequest(ResponseCallback cb, short code, String pushOpen) {
        super(cb, code);
        this.pushOpen = pushOpen;
    }

    @Override
    protected Map<String, String> buildParams() {
        url = ApiUrls.userUrl + "switchPush";
        Map<String, String> map = new ArrayMap<>();
        setTokenKey("switchPush");
        // No conversion is done here; the string given to the constructor is sent as is.
        map.put("is_open_push", pushOpen);
        map.put("student_id", String.valueOf(UserInfo.getInstance().getStudentId()));
        return map;
    }


    @Override
    protected void parseData(String inner) {
    }
}
