/*
 * Requests the hot-search topics for the subjects stored in UserInfo. Each returned entry becomes
 * a bare KnowledgeItem carrying only its category id and title.
 */
package com.belrefen.knowledge.request;

import android.support.v4.util.ArrayMap;

import com.belrefen.account.UserInfo;
import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.StringUtil;
import com.belrefen.knowledge.model.KnowledgeItem;
import com.belrefen.util.http.ResponseCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Function:话题热搜标签
 */
public class HotSearchRequest extends JsonApiRequest {

	private List< KnowledgeItem > items;

	public HotSearchRequest(ResponseCallback callback, short requestCode) {
		super(callback, requestCode);
		setHttpMethod( 1 );
	}

	@Override
	protected Map<String, String> buildParams() {
		url = ApiUrls.categoryV2Url + "hotSearch";
		setTokenKey( "hotSearch" );
		Map< String, String > params = new ArrayMap< String, String>();
		// The stored ids are a comma-separated string that may end with a comma.
		String ids = UserInfo.getInstance().getSeeSubjectIds();
		// Drops one trailing comma, for example 3,7, becomes 3,7; a string that is empty or has no
		// trailing comma is sent unchanged.
		if( !StringUtil.isEmpty( ids) && ids.endsWith(",") ){
			ids = ids.substring( 0, ids.length() -1 );
		}
		params.put( "subject_ids", ids );
		return params;
	}

	@Override
	protected void parseData(String content) throws JSONException {
		if( !StringUtil.isEmpty( content ) ) {
			JSONObject obj = new JSONObject( content);
			JSONArray array = obj.optJSONArray("list");
			// items stays null when the list is missing or empty.
			if( null != array && 0 < array.length() ){
				items = new ArrayList<KnowledgeItem>();
				JSONObject item;
				KnowledgeItem citem;
				for( int i = 0; i< array.length(); i ++ ){
					item = array.optJSONObject( i );
					if( null != item ){
						// Builds the item with setters instead of the JSON constructor, so tags,
						// audio and the subject fields stay unset.
						citem = new KnowledgeItem();
						citem.setCategoryId( item.optLong("category_id") );
						citem.setTitle( item.optString("title") );
						items.add( citem );
					}
				}
			}
		}
	}

	public List< KnowledgeItem > getResult() {
		return items;
	}
}
