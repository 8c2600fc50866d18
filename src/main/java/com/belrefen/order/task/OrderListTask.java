/*
 * Fetches one page of the current student's orders from "getMyOrder" and turns each object in the
 * response's "list" array into an OrderInfo. getResult hands the list back once parsing is done.
 */
package com.belrefen.order.task;

import android.support.v4.util.ArrayMap;

import com.belrefen.account.UserInfo;
import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.StringUtil;
import com.belrefen.order.model.OrderInfo;
import com.belrefen.util.http.ResponseCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderListTask extends JsonApiRequest {
	private int pageNum;
	private List<OrderInfo> orders;

	public OrderListTask(ResponseCallback callback, short code, int pageNum) {
		super(callback, code);
		this.pageNum = pageNum;
	}

	@Override
	protected Map<String, String> buildParams() {
		String apiName = "getMyOrder";
		url = ApiUrls.orderUrl + apiName;
		Map<String, String> map = new ArrayMap<>();
		map.put("student_id", String.valueOf(UserInfo.getInstance().getStudentId()));
		map.put("page_num", pageNum + "");
		setTokenKey(apiName);
		return map;
	}

	@Override
	protected void parseData(String data) throws JSONException {
		// orders stays null, not an empty list, when the body is empty or "list" is missing or
		// empty, so getResult can return null.
		if (StringUtil.isEmpty(data))
			return;
		JSONArray array = new JSONObject(data).optJSONArray("list");
		if (array != null && array.length() > 0) {
			orders = new ArrayList<OrderInfo>();
			JSONObject json;
			for (int i = 0; i < array.length(); i++) {
				json = array.optJSONObject(i);
				// Array entries that are not JSON objects are skipped, so the result can be
				// shorter than the array.
				if (json != null)
					orders.add(new OrderInfo(json));
			}
		}
	}

	public List<OrderInfo> getResult() {
		return orders;
	}

}
