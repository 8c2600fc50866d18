/*
 * Queries checkUserExist with check_key "user_phone" and the phone number as check_value. It
 * exposes the integer "value" from the reply through getValue.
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

public class UserExistRequest extends JsonApiRequest {
	private String phone;
	private Map<String, String> params;
	private int value;

	public UserExistRequest(String phone, ResponseCallback callback,
			short requestCode) {
		super(callback, requestCode);
		this.phone = phone;
		setHttpMethod(1);
	}

	@Override
	protected Map<String, String> buildParams() {
		url = ApiUrls.membersUrl + "checkUserExist";
		params = new ArrayMap<String, String>();
		params.put("check_key", "user_phone");
		params.put("check_value", phone);
		setTokenKey("checkUserExist");
		return params;
	}

	@Override
	protected void parseData(String dataJson) throws JSONException {
		if(!StringUtil.isEmpty(dataJson)){
			JSONObject jsonObject =new JSONObject(dataJson);
			// optInt yields 0 when "value" is missing or not numeric. Since the field also starts
			// at 0, an empty reply and a reply without "value" both read as 0.
			value=jsonObject.optInt("value");
		}
	}
	
	/**
	 * Returns 0 until a reply carrying a numeric "value" has been parsed.
	 */
	public int getValue() {
		return value;
	}
}
