/*
 * Requests a verification message for a phone number from sendMessage and sends a tag alongside.
 * When the error type is 0, it keeps the reply's session_id for getSessionId. The tag is sent as
 * decimal text, so tag 2 becomes "2".
 */
package com.belrefen.account.request;

import android.support.v4.util.ArrayMap;

import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.StringUtil;
import com.belrefen.util.http.ResponseCallback;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送验证
 */
public class SendMessageRequest extends JsonApiRequest {
	private String phone;
	private int tag;
	private String sessionId;

	public SendMessageRequest(String phone, int tag,
			ResponseCallback callback, short requestCode) {
		super(callback, requestCode);
		this.phone = phone;
		this.tag = tag;
		setHttpMethod(1);
	}

	@Override
	protected Map<String, String> buildParams() {
		url = ApiUrls.membersUrl + "sendMessage";
		Map<String, String> params = new ArrayMap<String, String>();
		params.put("tag", tag + "");
		// 手机号码
		params.put("phone", phone);
		setTokenKey("sendMessage");
		return params;
	}

	@Override
	protected void parseData(String dataJson) throws JSONException {
		if (StringUtil.isEmpty(dataJson)) {
			return;
		}
		JSONObject json = new JSONObject(dataJson);
		// session_id is read only when the error type is 0. optString gives "" if it is absent,
		// and sessionId stays null if the branch is skipped.
		int errorType = getErrorType(requestCode);
		if (errorType == 0) {
			JSONObject list = json.getJSONObject("list");
			sessionId = list.optString("session_id");
		}
	}

	/**
	 * Returns null until a reply with error type 0 has been parsed.
	 */
	public String getSessionId() {
		return sessionId;
	}

}
