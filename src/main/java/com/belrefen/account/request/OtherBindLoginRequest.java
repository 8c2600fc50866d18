/*
 * Binds a third-party identity (openId plus login type) to a phone account and logs in through
 * otherBindLogin. It sends the phone, verification code, code session ID, password, nickname and
 * device details. Any non-empty reply with a "list" object becomes the UserInfo returned by
 * getUser. setDeviceTokens has to be called before buildParams for the token to be sent; otherwise
 * device_tokens is null. The params map is rebuilt on every call and kept in a field.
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

public class OtherBindLoginRequest extends JsonApiRequest{
	private String openId;
	private Context context;
	private String phone;
	private String password;
	private String code;
	private String codeSessionId; 
	private String nickname;
	private String deviceTokens;	
	private Map<String, String> params;
	private UserInfo user;
	private int loginType;
	public OtherBindLoginRequest(
			int loginType,
			Context context,
			String phone, 
			String password,
			String code,
			String codeSessionId, 
			String openId,
			String nickname,
			ResponseCallback callback, 
			short requestCode
			) {
		super(callback, requestCode);
		this.openId = openId;
		this.code = code;
		this.loginType=loginType;
		this.phone = phone;
		this.context = context;
		this.nickname = nickname;
		this.password = password;
		this.codeSessionId = codeSessionId;
	}

	@Override
	protected Map<String, String> buildParams() {
		url = ApiUrls.membersUrl + "otherBindLogin";
		params =new ArrayMap<String, String>();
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
		// 手机号
		params.put("phone", phone);
		// 第三方登录ID
		params.put("opend_id", openId);
		// 验证码
		params.put("code", code+"");
		// 终端类型(android传1)
		params.put("device_type", "1");
		// 是否强制绑定
		params.put("is_force_bind", "n");
		// 密码
		params.put("password", password);
		// 昵称
		params.put("nickname", nickname);
		// 设备型号
		params.put("device_info", Build.MODEL);
		// 验证码session_id
		params.put("code_session_id", codeSessionId);
		// 设备token
		params.put("device_tokens", deviceTokens);
		this.setTokenKey("otherBindLogin");
		
		return params;
	}

	@Override
	protected void parseData(String dataJson) throws JSONException {
		if (StringUtil.isEmpty(dataJson)) {
			return;
		}
		JSONObject object = new JSONObject(dataJson);
		// Unlike LoginRequest, no error type is checked. Any non-empty reply with a "list" object
		// produces a user, and a reply without one throws JSONException from getJSONObject.
		if (object != null) {
			JSONObject list = object.getJSONObject("list");
			if (list != null) {
				user = new UserInfo(list);
			}
		}
	}
	
	

	public void setDeviceTokens(String deviceTokens) {
		this.deviceTokens = deviceTokens;
	}
	
	public UserInfo getUser() {
		return user;
	}
}
