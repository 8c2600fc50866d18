/*
 * Asks modNickName to change the current student's nickname. The reply body is not parsed, and the
 * new nickname stays readable in the public field.
 */
package com.belrefen.account.request;

import android.support.v4.util.ArrayMap;

import com.belrefen.account.UserInfo;
import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.util.http.ResponseCallback;

import java.util.Map;

public class ModifyNickNameRequest extends JsonApiRequest {
	public String nickname;

	public ModifyNickNameRequest(String nickname, ResponseCallback callback,
			short requestCode) {
		super(callback, requestCode);
		this.nickname = nickname;
	}

	@Override
	protected Map<String, String> buildParams() {
		url = ApiUrls.membersUrl + "modNickName";
		Map<String, String> params = new ArrayMap<String, String>();
		// 昵称
		params.put("nickname", nickname);
		// 学生ID
		params.put("student_id", UserInfo.getInstance().getStudentId() + "");
		setTokenKey("modNickName");
		return params;
	}

	@Override
	protected void parseData(String dataJson) {
	}
}
