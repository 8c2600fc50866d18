/*
 * Turns an OrderInfo into the parameter map for the "handle" endpoint when the task is
 * constructed, so later changes to the order are not sent. On a response, it copies the returned
 * code and payment data back into that same object.
 */
package com.belrefen.order.task;

import android.support.v4.util.ArrayMap;

import com.belrefen.account.UserInfo;
import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.StringUtil;
import com.belrefen.order.model.OrderInfo;
import com.belrefen.util.http.ResponseCallback;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

/** 提交订单, 并把返回的 orderid 和支付信息写回订单 */
public class SubmitOrderTask extends JsonApiRequest {

	private OrderInfo order;
	private Map<String, String> params;
	private final String apiName = "handle";

	public SubmitOrderTask(ResponseCallback callback, OrderInfo info, String orderType, short code) {
		super(callback, code);
		order = info;
		params = new ArrayMap<>();
		params.put("payprice", order.getPayPrice() + "");

		String orderId = order.getOrderCode();
		if (!StringUtil.isEmpty(orderId)) {
			params.put("orderid", orderId);
		}
		params.put("student_id", String.valueOf(UserInfo.getInstance().getStudentId()));
		// getCourseInfo must not be null here, because its course id is read without a check.
		params.put("course_id", order.getCourseInfo().getCourseId() + "");
		// 非 free 且实付为 0 时按 yh 提交
		if ("free".equals(orderType)) {
			params.put("order_type", orderType);
		} else {
			// For example, payPrice 0.0 with any type other than "free" sends "yh", while payPrice
			// 12.5 sends orderType unchanged.
			if (order.getPayPrice() == 0) {
				params.put("order_type", "yh");
			} else {
				params.put("order_type", orderType);
			}
		}
		if (!StringUtil.isEmpty(order.getGuid()))
			params.put("guid", order.getGuid());
		// 使用了券的优惠券id
		Map<Long, Double> coupons = order.getCoupons();
		// Each id is followed by a comma, so ids 3 and 7 give "3,7," in the map's iteration order;
		// an empty map sends "" and a null map leaves coupons_ids out.
		if (coupons != null) {
			Iterator<Entry<Long, Double>> iterator = coupons.entrySet().iterator();
			StringBuilder builder = new StringBuilder();
			Entry<Long, Double> entry;
			while (iterator.hasNext()) {
				entry = iterator.next();
				builder.append(entry.getKey()).append(",");
			}
			params.put("coupons_ids", builder.toString());
		}
	}

	@Override
	protected Map<String, String> buildParams() {
		url = ApiUrls.orderUrl + apiName;
		setTokenKey(apiName);
		return params;
	}

	@Override
	protected void parseData(String data) throws JSONException {
		if (!StringUtil.isEmpty(data)) {
			JSONObject json = new JSONObject(data);
			JSONObject list = json.optJSONObject("list");
			if (list != null) {
				String orderCode = list.optString("orderid");
				order.setOrderCode(orderCode);
				JSONObject jobj = list.optJSONObject("orderInfo");
				order.setUrl(jobj == null ? "" : jobj.optString("url"));
				// The url is "" when there is no "orderInfo" object or the object lacks "url", and
				// only in those cases is the raw "orderInfo" value stored as a string.
				if (jobj == null || !jobj.has("url")) {
					order.setOrderInfo(list.optString("orderInfo"));
				}
			}
		}
	}

}
