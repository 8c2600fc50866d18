/*
 * Changes the current student's password through modifyPassword. It sends the old and new
 * passwords together with the student ID, which is read from UserInfo when parameters are built.
 * Nothing is parsed from the reply.
 */
package com.belrefen.account.request;

import android.support.v4.util.ArrayMap;

import com.belrefen.account.UserInfo;
import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.util.http.ResponseCallback;

import java.util.Map;

/**
 * 修改密码
 */
public class ModifyPasswordRequest extends JsonApiRequest {
	
	private String oldPassword;
	private String newPassword;
	
	/**
	 * The constructor takes the old password first and the new one second. Swapping them compiles,
	 * but sends each password under the other's key.
	 */
	public ModifyPasswordRequest(String oldPassword,String newPassword,ResponseCallback callback,short requestCode) {
		super(callback, requestCode);
		this.oldPassword=oldPassword;
		this.newPassword=newPassword;
	}

	
	@Override
	protected Map<String, String> buildParams() {
		url = ApiUrls.membersUrl + "modifyPassword";
		Map<String, String> params = new ArrayMap<String, String>();
		//新密码
		params.put("new_password",newPassword);
		//原始密码
		params.put("old_password",oldPassword);
		//学生ID
		params.put("student_id",UserInfo.getInstance().getStudentId()+"");
		setTokenKey("modifyPassword");
		return params;
	}

	@Override
	protected void parseData(String dataJson) {
		
	}
}
