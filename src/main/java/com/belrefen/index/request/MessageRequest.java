/*
 * Asks the message endpoint for the current student's unread count and keeps data.list.count for
 * getMessageCount.
 */
package com.belrefen.index.request;

import android.support.v4.util.ArrayMap;

import com.belrefen.account.UserInfo;
import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.StringUtil;
import com.belrefen.util.http.ResponseCallback;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 未读系统消息数：GET message/getUnreadCount，data.list.count
 */
public class MessageRequest extends JsonApiRequest {

	private int messageCount;

	public MessageRequest(ResponseCallback callback, short code) {
		super(callback, code);
		// Switches the base request to HTTP method 1 instead of its default.
		setHttpMethod(1);
	}

	@Override
	protected Map<String, String> buildParams() {
		url = ApiUrls.messageUrl + "getUnreadCount";
		setTokenKey("getUnreadCount");
		Map<String, String> params = new ArrayMap<>();
		params.put("student_id", String.valueOf(UserInfo.getInstance().getStudentId()));
		return params;
	}

	@Override
	protected void parseData(String data) throws JSONException {
		// Empty data leaves the count as it was, 0 if never parsed.
		if (StringUtil.isEmpty(data)) {
			return;
		}
		// The count is nested in an object under list; if that object is missing, the count is not
		// changed.
		JSONObject list = new JSONObject(data).optJSONObject("list");
		if (list != null) {
			messageCount = list.optInt("count");
		}
	}

	public int getMessageCount() {
		return messageCount;
	}
}
