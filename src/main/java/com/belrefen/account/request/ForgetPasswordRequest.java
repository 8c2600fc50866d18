/*
 * Resets a password through the forgetPwd endpoint by posting the phone number, the verification
 * code, the code session ID and the new password. The reply is not parsed. The request holds a
 * context only from construction until onFinished clears it.
 */
package com.belrefen.account.request;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.util.http.ResponseCallback;

import java.util.Map;

/**
 * 找回密码
 */
public class ForgetPasswordRequest extends JsonApiRequest {
	private Context context;
	private String phone;
	private String code;
	private String codeSessionId;
	private String password;

	/**
	 * The argument order is phone, code, password, then codeSessionId. All of these are Strings,
	 * so swapping two of them still compiles.
	 */
	public ForgetPasswordRequest(Context context, String phone, String code,
			String password, String codeSessionId, ResponseCallback callback,
			short requestCode) {
		super(callback, requestCode);
		this.phone = phone;
		this.code = code;
		this.password = password;
		this.codeSessionId = codeSessionId;
		// Only the application context is kept, so this request holds no reference to an activity.
		this.context = context.getApplicationContext();
		setHttpMethod(1);
	}

	@Override
	protected Map<String, String> buildParams() {
		url = ApiUrls.membersUrl + "forgetPwd";
		Map<String, String> params = new ArrayMap<String, String>();
		params.put("phone", phone);
		params.put("code", code);
		params.put("password", password);
		params.put("code_session_id", codeSessionId);
		setTokenKey("forgetPwd");
		return params;
	}

	@Override
	protected void parseData(String dataJson) {
		
	}
	
	@Override
	protected void onFinished() {
		// Drops the stored context once the request has finished.
		this.context = null;
	}

}
