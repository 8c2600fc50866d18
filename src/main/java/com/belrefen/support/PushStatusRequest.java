/*
 * Asks the user API's getPushStatus endpoint whether push is enabled for the current student.
 * parseData reads list.is_open_push from the inner JSON, and getResult reports it.
 */
package com.belrefen.support;

import android.support.v4.util.ArrayMap;

import com.belrefen.account.UserInfo;
import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.StringUtil;
import com.belrefen.util.http.ResponseCallback;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushStatusRequest extends JsonApiRequest {
    private boolean pushOpen;

    public PushStatusRequest(ResponseCallback cb, short code) {
        super(cb, code);
        setHttpMethod(1);
    }

    @Override
    protected Map<String, String> buildParams() {
        url = ApiUrls.userUrl + "getPushStatus";
        setTokenKey("getPushStatus");
        Map<String, String> param = new ArrayMap<>();
        param.put("student_id", String.valueOf(UserInfo.getInstance().getStudentId()));
        return param;
    }

    @Override
    protected void parseData(String inner) throws JSONException {
        // An empty body or a missing list object leaves pushOpen at false.
        if (!StringUtil.isEmpty(inner)) {
            JSONObject json = new JSONObject(inner);
            JSONObject listObj = json.optJSONObject("list");
            if (listObj != null) {
                // Only the value 1 counts as enabled; 0, any other number or a missing key give
                // false.
                pushOpen = listObj.optInt("is_open_push") == 1;
            }
        }
    }

    public boolean getResult() {
        return pushOpen;
    }
}
