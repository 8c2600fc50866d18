/*
 * Asks the message endpoint to delete one message of the current student by id; the reply data is
 * not read.
 */
package com.belrefen.index.task;

import android.support.v4.util.ArrayMap;

import com.belrefen.account.UserInfo;
import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.util.http.ResponseCallback;

import java.util.Map;

/**
 * 删除一条系统消息：POST message/delMessage
 */
public class DeleteInfoTask extends JsonApiRequest {

	/**
	 * Sent as a decimal string under the parameter id.
	 */
	private final int id;

	public DeleteInfoTask(ResponseCallback callback, int id, short code) {
		super(callback, code);
		this.id = id;
	}

	@Override
	protected Map<String, String> buildParams() {
		url = ApiUrls.messageUrl + "delMessage";
		setTokenKey("delMessage");
		Map<String, String> params = new ArrayMap<>();
		params.put("student_id", String.valueOf(UserInfo.getInstance().getStudentId()));
		params.put("id", String.valueOf(id));
		return params;
	}

	@Override
	protected void parseData(String data) {
	}
}
