/*
 * Loads the classify labels for one subject and turns each entry into a KnowledgeTag through the
 * classify-shaped fromJson. The result list is available from getResult after the callback.
 */
package com.belrefen.knowledge.request;

import android.support.v4.util.ArrayMap;

import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.StringUtil;
import com.belrefen.knowledge.model.KnowledgeTag;
import com.belrefen.util.http.ResponseCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Function: 获取某个科目下的分类标签
 */
public class ClassifyRequest extends JsonApiRequest {

	private int subjectId;
	private List< KnowledgeTag > classifies;

	public ClassifyRequest(ResponseCallback callback, int code, short requestCode ) {
		super(callback, requestCode);
		// The constructor's code argument is the subject id that is sent as subject_id.
		this.subjectId = code;
		setHttpMethod( 1 );
	}

	@Override
	protected Map<String, String> buildParams() {
		url = ApiUrls.categoryV2Url + "classify";
		Map< String, String > params = new ArrayMap< String, String>();
		params.put( "subject_id", subjectId +"" );
		setTokenKey( "classify"  );
		return params;
	}

	@Override
	protected void parseData(String content) throws JSONException {
		if( !StringUtil.isEmpty( content ) ) {
			JSONObject obj = new JSONObject( content);
			JSONArray array = obj.optJSONArray("list");
			// classifies stays null for an empty body or an empty list, so callers must check
			// getResult for null.
			if( null != array && 0 < array.length() ){
				classifies = new ArrayList<KnowledgeTag>();
				JSONObject item;
				KnowledgeTag tag;
				for( int i = 0; i< array.length(); i ++ ){
					item = array.optJSONObject( i );
					if( null != item ){
						// Uses the no-argument constructor and then fromJson, because classify
						// entries use title and category_classify_id rather than the tag keys.
						tag = new KnowledgeTag();
						tag.fromJson( item );
						classifies.add( tag );
					}
				}
			}
		}
	}

	public List< KnowledgeTag > getResult() {
		return classifies;
	}
}
