/*
 * Checks a third-party login, identified by login type and openId, through otherCheckLogin, and
 * sends device details alongside. If the reply has a "list" object, it becomes the UserInfo
 * returned by getUser. The context is used only to read the device ID while parameters are built.
 * setDeviceTokens must come before that step, or device_tokens is null.
 */
package com.belrefen.account.request;

import android.content.Context;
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

public class OtherCheckLoginRequest extends JsonApiRequest {
	private int loginType;
	private Context context;
	private String openId;
	private String deviceTokens;
	private UserInfo user;

	/**
	 * The context is stored as given, not reduced to the application context as
	 * ForgetPasswordRequest does.
	 */
	public OtherCheckLoginRequest(int loginType, Context context,
			String openId, ResponseCallback callback, short requestCode) {
		super(callback, requestCode);

		this.openId = openId;
		this.loginType = loginType;
		this.context = context;
	}

	@Override
	protected Map<String, String> buildParams() {
		url = ApiUrls.membersUrl + "otherCheckLogin";
		Map<String, String> params = new ArrayMap<String, String>();
		// 第三方登录类型(微信/QQ/新浪微博):
		if (loginType == 1) {
			params.put("other_login_type", "weibo_openid");
		}
		if (loginType == 2) {
			params.put("other_login_type", "qq_openid");
		}
		if (loginType == 3) {
			params.put("other_login_type", "weixin_openid");
		}
		// 设备序列号
		String deviceCode = StringUtil.getDeviceId(context);
		if (StringUtil.isEmpty(deviceCode)) {
			deviceCode = Build.MODEL;
		}
		params.put("device_code", deviceCode);
		// 第三方登陆ID
		params.put("opend_id", openId);
		// 设备类型(android传1)
		params.put("device_type", String.valueOf(1));
		// 设备型号
		params.put("device_info", Build.MODEL);
		// 设备token
		params.put("device_tokens", deviceTokens);

		setTokenKey("otherCheckLogin");

		return params;
	}

	@Override
	protected void parseData(String dataJson) throws JSONException {
		if (StringUtil.isEmpty(dataJson)) {
			return;
		}
		// No error type is checked. If "list" is absent, getJSONObject throws JSONException and
		// user stays null.
		JSONObject object = new JSONObject(dataJson);
		if (object != null) {
			JSONObject list = object.getJSONObject("list");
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
