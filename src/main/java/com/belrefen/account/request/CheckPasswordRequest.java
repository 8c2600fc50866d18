/*
 * Sends the given password and the current student's ID to the checkIsRightPwd endpoint; parseData
 * reads nothing from the reply.
 */
package com.belrefen.account.request;

import android.support.v4.util.ArrayMap;

import com.belrefen.account.UserInfo;
import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.util.http.ResponseCallback;

import java.util.Map;

public class CheckPasswordRequest extends JsonApiRequest {
	private String password;

	public CheckPasswordRequest(String password, ResponseCallback callback,
			short requestCode) {
		super(callback, requestCode);
		this.password = password;
	}

	@Override
	protected Map<String, String> buildParams() {
		// The URL and token key are set each time parameters are built, so both always name the
		// same endpoint.
		url = ApiUrls.membersUrl + "checkIsRightPwd";
		Map<String, String> params = new ArrayMap<String, String>();
		// 密码
		params.put("password", password);
		// 学生ID
		params.put("student_id", UserInfo.getInstance().getStudentId() + "");
		setTokenKey("checkIsRightPwd");
		return params;
	}

	@Override
	protected void parseData(String dataJson) {

	}

}
