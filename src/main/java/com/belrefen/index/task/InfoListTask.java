/*
 * Loads one page of the current student's system messages. buildParams sends the student id and
 * page number, and parseData turns data.list into IndexItem objects for getInfoList.
 */
package com.belrefen.index.task;

import android.support.v4.util.ArrayMap;

import com.belrefen.account.UserInfo;
import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.StringUtil;
import com.belrefen.index.model.IndexItem;
import com.belrefen.util.http.ResponseCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统消息列表（分页，从1开始）：GET message/getMessageList，data.list[]
 */
public class InfoListTask extends JsonApiRequest {

	private final int page;
	private List<IndexItem> infoList;

	public InfoListTask(ResponseCallback callback, short code, int page) {
		super(callback, code);
		this.page = page;
		// Uses HTTP method 1 like MessageRequest; DeleteInfoTask keeps the base default.
		setHttpMethod(1);
	}

	@Override
	protected Map<String, String> buildParams() {
		url = ApiUrls.messageUrl + "getMessageList";
		setTokenKey("getMessageList");
		Map<String, String> params = new ArrayMap<>();
		params.put("student_id", String.valueOf(UserInfo.getInstance().getStudentId()));
		params.put("page_num", String.valueOf(page));
		return params;
	}

	@Override
	protected void parseData(String data) throws JSONException {
		// A new list is created on every parse, so results from an earlier page are never mixed
		// in; empty data gives an empty, non-null list.
		infoList = new ArrayList<IndexItem>();
		if (StringUtil.isEmpty(data)) {
			return;
		}
		// Entries that are not JSON objects are skipped; a missing list leaves the page empty.
		JSONArray list = new JSONObject(data).optJSONArray("list");
		if (list != null) {
			for (int i = 0; i < list.length(); i++) {
				JSONObject item = list.optJSONObject(i);
				if (item != null) {
					infoList.add(new IndexItem(item));
				}
			}
		}
	}

	public List<IndexItem> getInfoList() {
		return infoList;
	}
}
