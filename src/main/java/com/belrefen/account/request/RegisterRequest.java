/*
 * Registers a new account through register. It sends the phone, verification code, code session
 * ID, nickname, password and device details. When getErrorType returns 0, the reply's "list"
 * object becomes the UserInfo returned by getUser. The device-code fallback and the device-token
 * rule are the same as in LoginRequest.
 */
package com.belrefen.account.request;

import android.os.Build;
import android.support.v4.util.ArrayMap;

import com.belrefen.account.UserInfo;
import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.StringUtil;
import com.belrefen.util.http.ResponseCallback;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterRequest extends JsonApiRequest {
	private String nickname;
	private String password;
	private String phone;
	private String code;
	private String codeSessionId;
	private String deviceCode;
	private String deviceTokens;
	private UserInfo user;

	/**
	 * The order is phone, code, nickname, password, deviceCode, with codeSessionId last. All of
	 * these are Strings, so a swap compiles silently.
	 */
	public RegisterRequest(String phone, String code, String nickname,
			String password, String deviceCode, String codeSessionId,
			ResponseCallback callback, short requestCode) {
		super(callback, requestCode);
		this.phone = phone;
		this.code = code;
		this.nickname = nickname;
		this.password = password;
		this.deviceCode = deviceCode;
		this.codeSessionId = codeSessionId;
	}

	@Override
	protected Map<String, String> buildParams() {
		url = ApiUrls.membersUrl + "register";
		Map<String, String> params = new ArrayMap<String, String>();
		params.put("phone", phone);
		params.put("code", code);
		params.put("nickname", nickname);
		params.put("password", this.password);
		params.put("code_session_id", codeSessionId);
		// This is null unless setDeviceTokens ran before the parameters were built.
		params.put("device_tokens", deviceTokens);
		params.put("device_type", String.valueOf(1));
		// An empty device code is replaced by Build.MODEL and kept in the field for later builds.
		if (StringUtil.isEmpty(deviceCode)) {
			deviceCode = Build.MODEL;
		}
		params.put("device_code", deviceCode);
		params.put("device_info", Build.MODEL);
		setTokenKey("register");
		return params;
	}

	@Override
	protected void parseData(String dataJson) throws JSONException {
		if (StringUtil.isEmpty(dataJson)) {
			return;
		}
		JSONObject json = new JSONObject(dataJson);
		// The reply is parsed only when the error type is 0; otherwise user stays null. If "list"
		// is missing in that case, JSONException is thrown.
		int errorType = getErrorType(requestCode);
		if (errorType == 0) {
			JSONObject list = json.getJSONObject("list");
			user = new UserInfo(list);
		}
	}

	public void setDeviceTokens(String deviceTokens) {
		this.deviceTokens = deviceTokens;
	}

	public UserInfo getUser() {
		return user;
	}

}
