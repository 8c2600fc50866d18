/*
 * Changes the current student's phone number through modifyPhone. It sends the new phone, the
 * verification code, the code session ID and the student ID, and does not parse the reply.
 */
package com.belrefen.account.request;

import android.support.v4.util.ArrayMap;

import com.belrefen.account.UserInfo;
import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.util.http.ResponseCallback;

import java.util.Map;

public class ModifyPhoneRequest extends JsonApiRequest {
	private String phone;
	private String code;
	private String codeSessionId; // 验证码session_id

	/**
	 * The order is phone, code, codeSessionId. This differs from ForgetPasswordRequest, where the
	 * password comes between code and session ID.
	 */
	public ModifyPhoneRequest(String phone, String code,
			String codeSessionId, ResponseCallback callback, short requestCode) {
		super(callback, requestCode);
		this.code = code;
		this.phone = phone;
		this.codeSessionId = codeSessionId;
	}

	@Override
	protected Map<String, String> buildParams() {
		url = ApiUrls.membersUrl + "modifyPhone";
		Map<String, String> params = new ArrayMap<String, String>();
		// 手机号
		params.put("phone", phone);
		// 验证码
		params.put("code", code);
		// 学生ID
		params.put("student_id", UserInfo.getInstance().getStudentId() + "");
		// 验证码session_id
		params.put("code_session_id", codeSessionId);
		setTokenKey("modifyPhone");
		return params;
	}

	@Override
	protected void parseData(String dataJson) {

	}
}
