/*
 * Sends an action on one extended question to an endpoint chosen by the caller and reads nothing
 * back. The same path string supplies both the URL suffix and the token key.
 */
package com.belrefen.knowledge.request;

import android.support.v4.util.ArrayMap;

import com.belrefen.account.UserInfo;
import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.knowledge.model.KnowledgeItem;
import com.belrefen.util.http.ResponseCallback;

import java.util.Map;

/**
 * Function: 按路径对某个拓展问题的处理请求
 */
public class CategoryRequest extends JsonApiRequest {

	private KnowledgeItem item;
	private String path;

	public CategoryRequest(ResponseCallback callback, short requestCode, KnowledgeItem item, String path) {
		super(callback, requestCode);
		this.item = item;
		this.path = path;
	}

	@Override
	protected Map<String, String> buildParams() {
		// path must match the endpoint name, because it is also passed to setTokenKey below.
		url = ApiUrls.categoryV2Url + path;
		Map< String, String > params = new ArrayMap< String, String>();
		params.put( "category_id", String.valueOf( item.getCategoryId() ) );
		params.put( "student_id", String.valueOf( UserInfo.getInstance().getStudentId())  );
		setTokenKey( path);
		return params;
	}

	/**
	 * The response body is ignored; callers learn only the result code given to the callback.
	 */
	@Override
	protected void parseData(String content) {
	}
}
