/*
 * Asks the order API's "cancelOrder" endpoint to cancel one order, posting the current student id
 * and the given code as cancel_orderid.
 */
package com.belrefen.order.task;

import android.support.v4.util.ArrayMap;

import com.belrefen.account.UserInfo;
import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.util.http.ResponseCallback;

import java.util.Map;

public class CancelOrderTask extends JsonApiRequest {

	private String orderId;
	private final String apiName = "cancelOrder";

	public CancelOrderTask(ResponseCallback callback, String orderId, short code) {
		super(callback, code);
		this.orderId = orderId;
	}

	@Override
	protected Map<String, String> buildParams() {
		url = ApiUrls.orderUrl + apiName;
		Map<String, String> map = new ArrayMap<>();
		map.put("student_id", String.valueOf(UserInfo.getInstance().getStudentId()));
		map.put("cancel_orderid", orderId);
		// The token key uses the same API name as the URL.
		setTokenKey(apiName);
		return map;
	}

	/**
	 * Nothing from the response body is kept.
	 */
	@Override
	protected void parseData(String data) {}

}
