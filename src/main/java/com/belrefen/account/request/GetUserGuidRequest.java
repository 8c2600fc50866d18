/*
 * Fetches the current student's GUID from getUserGuid. Rather than keeping it on this request, it
 * writes the GUID into the UserInfo singleton and persists it there. Callers therefore read the
 * result from UserInfo.
 */
package com.belrefen.account.request;

import android.support.v4.util.ArrayMap;

import com.belrefen.account.UserInfo;
import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.StringUtil;
import com.belrefen.util.http.ResponseCallback;
import com.sylera.snail.cpa.CpaApplication;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserGuidRequest extends JsonApiRequest{

	public GetUserGuidRequest(ResponseCallback callback, short requestCode) {
		super(callback, requestCode);
	}

	@Override
	protected Map<String, String> buildParams() {
		url = ApiUrls.membersUrl + "getUserGuid";
		Map<String,String> params = new ArrayMap<String, String>();
		params.put("student_id", UserInfo.getInstance().getStudentId() + "");
		setTokenKey("getUserGuid");
		return params;
	}

	@Override
	protected void parseData(String dataJson) throws JSONException {
		// An empty reply returns early and leaves the stored GUID unchanged.
		if(StringUtil.isEmpty(dataJson)){
			return;
		}
		JSONObject json = new JSONObject(dataJson);
		// If "list" is missing or is not an object, optJSONObject gives null and nothing is
		// stored. If "guid" is absent inside it, optString stores the empty string.
		json = json.optJSONObject("list");
		if (json != null) {
			UserInfo.getInstance().setUserGuid(json.optString("guid"));
			// The application-wide context is taken from CpaApplication, because this request
			// holds no context of its own.
			UserInfo.getInstance().persist(CpaApplication.getInstance().getApplicationContext());
		}
	}

}
