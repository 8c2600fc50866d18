/*
 * Logs in with an account and password and adds device details. When getErrorType reports 0, it
 * builds a UserInfo from the reply's "list" object, and callers read it through getUser.
 * setDeviceTokens has to be called before the parameters are built, or device_tokens goes out as
 * null.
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

public class LoginRequest extends JsonApiRequest {
	private String account;
	private String password;
	private UserInfo user;
	private String deviceCode;
	private String deviceTokens;

	public LoginRequest(String account, String password, String deviceCode,
			ResponseCallback callback, short requestCode) {
		super(callback, requestCode);
		this.account = account;
		this.password = password;
		this.deviceCode = deviceCode;
	}

	@Override
	protected Map<String, String> buildParams() {
		url = ApiUrls.membersUrl + "login";
		Map<String, String> params = new ArrayMap<String, String>();
		params.put("account", account);
		params.put("password", password);
		// When no device code was passed, Build.MODEL is used instead. That value is written back
		// to the field, so any later build reuses it.
		if (StringUtil.isEmpty(deviceCode)) {
			deviceCode = Build.MODEL;
		}
		params.put("device_code", deviceCode);
		// This is whatever setDeviceTokens stored, or null if it was never called.
		params.put("device_tokens", deviceTokens);
		params.put("device_type", String.valueOf(1));
		params.put("device_info", Build.MODEL);
		setTokenKey("login");
		return params;
	}

	@Override
	protected void parseData(String dataJson) throws JSONException {
		if (StringUtil.isEmpty(dataJson)) {
			return;
		}
		JSONObject json = new JSONObject(dataJson);
		// The reply becomes a user only when getErrorType returns 0 for this request code;
		// otherwise user stays null. If "list" is missing, getJSONObject throws JSONException.
		int errorType = getErrorType(requestCode);
		if (errorType == 0) {
			JSONObject list = json.getJSONObject("list");
			user = new UserInfo(list);
		}

	}

	public void setDeviceTokens(String deviceTokens) {
		this.deviceTokens = deviceTokens;
	}

	/**
	 * Returns null until a reply with error type 0 has been parsed.
	 */
	public UserInfo getUser() {
		return user;
	}
}
