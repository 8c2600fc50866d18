/*
 * Downloads the searchable question titles that changed since the last sync time held in UserInfo.
 * The reply is grouped into a map from subject id to items. The server's new time stamp is kept in
 * timeCache so the caller can save it and send it on the next run.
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
 * Function: 模糊搜索
 */
public class SearchAllRequest extends JsonApiRequest {

	/**
	 * Server time stamp from the latest reply; it is 0 until parseData finds a list object.
	 */
	private long timeCache;
	private Map< Integer,List< KnowledgeItem > > categoryMap;

	public SearchAllRequest( ResponseCallback callback, short requestCode) {
		super(callback, requestCode);
		setHttpMethod( 1 );
	}

	@Override
	protected Map<String, String> buildParams() {
		url = ApiUrls.categoryV2Url + "searchAll";
		Map< String, String > params = new ArrayMap< String, String>();
		// Sends the last stored sync time so that the server can limit the reply to newer data.
		params.put( "time_cache", String.valueOf( UserInfo.getInstance().getSyncTime()) );
		setTokenKey( "searchAll"  );
		return params;
	}

	@Override
	protected void parseData(String content) throws JSONException {
		if( !StringUtil.isEmpty( content ) ) {
			JSONObject listObj = new JSONObject( content);
			JSONObject dataObj = listObj.optJSONObject("list");
			if( dataObj != null ){
				// category_list，时间戳
				JSONArray array = dataObj.optJSONArray("category_list");
				// Read before the array check, so a reply with an empty category_list still
				// advances timeCache.
				timeCache = dataObj.optLong("time_cache");
				// categoryMap stays null when no categories came back, and the caller then writes
				// no files.
				if( null != array && 0 < array.length() ){
					categoryMap = new ArrayMap<Integer, List<KnowledgeItem>>();
					JSONObject obj;
					KnowledgeItem item;
					int subjectId;
					for( int i = 0; i< array.length(); i ++ ){
						obj = array.optJSONObject( i );
						if( null != obj ){
							item = new KnowledgeItem();
							item.setCategoryId( obj.optLong("category_id"));
							item.setTitle( obj.optString("title") );
							subjectId = obj.optInt("subject_id");
							item.setSubjectId( subjectId );
							item.setSubjectName( obj.optString("subject_name") );
							// Groups by subject: entries for subjects 3, 3 and 5 give {3: [a, b],
							// 5: [c]}, with insertion order kept inside each list.
							if( categoryMap.containsKey( subjectId) ) {
								categoryMap.get( subjectId).add( item );
							} else {
								List<KnowledgeItem> items = new ArrayList<KnowledgeItem>();
								items.add( item );
								categoryMap.put( subjectId, items);
							}
						}
					}
				}
			}
		}
	}

	public Map<Integer, List<KnowledgeItem>> getResult() {
		return categoryMap;
	}

	public long getTimeCache() {
		return timeCache;
	}
}
