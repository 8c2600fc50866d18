/*
 * Asks the server for version information for this device type and channel. The reply is copied
 * into fields of the shared CheckThrottle instance rather than kept in this request.
 */
package com.belrefen.home.request;

import android.support.v4.util.ArrayMap;

import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.AppInfo;
import com.belrefen.common.util.StringUtil;
import com.belrefen.util.CheckThrottle;
import com.belrefen.util.http.ResponseCallback;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionRequest extends JsonApiRequest {

    private final String action = "getVersion";

    public VersionRequest(ResponseCallback callback, short requestCode) {
        super(callback, requestCode);
        this.setHttpMethod(1);
    }

    @Override
    protected Map<String, String> buildParams() {
        // The getVersion endpoint name also serves as the token key, which is taken from action.
        url = ApiUrls.versionUrl + "getVersion";
        Map<String, String> params = new ArrayMap<>();
        params.put("device_type", String.valueOf(1));
        params.put("channel", AppInfo.channel);
        setTokenKey(action);

        return params;
    }

    @Override
    protected void parseData(String str) throws JSONException {
        if (StringUtil.isEmpty(str)) {
            return;
        }

        JSONObject data = new JSONObject(str);
        if (data == null) {
            return;
        }
        JSONObject list = data.optJSONObject("list");

        if (list != null) {
            JSONObject info = list.optJSONObject("version_info");
            if (info != null) {
                CheckThrottle.getInstance().statusCode = info.optInt("is_update");
                CheckThrottle.getInstance().titleText = info.optString("name");
                CheckThrottle.getInstance().contentText = info.optString("up_log");
                // optString gives an empty string for a missing path, so trim never receives null.
                CheckThrottle.getInstance().linkText = info.optString("path").trim();
                CheckThrottle.getInstance().imageUrl = info.optString("channel_name");
                // active and showDialog are only ever set to true here; when is_update is 0 or
                // missing, they keep whatever values they held before, so earlier values are not
                // cleared.
                if (CheckThrottle.getInstance().statusCode > 0) {
                    CheckThrottle.getInstance().active = true;
                    CheckThrottle.getInstance().showDialog = true;
                }
            }
        }
    }
}
