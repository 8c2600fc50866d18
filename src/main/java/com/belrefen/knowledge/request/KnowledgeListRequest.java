/*
 * Loads one page of extended questions for a subject and classify label, and parses each entry
 * with the KnowledgeItem list constructor. Paging is controlled entirely by the caller through
 * pageNum, and each request holds one page only.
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
 * Function: 获取某个科目下面标签下的所有数据
 */
public class KnowledgeListRequest extends JsonApiRequest {

	private int pageNum;
	private int classifyId;
	private int subjectId;
	private List< KnowledgeItem > items;

	public KnowledgeListRequest(ResponseCallback callback, int subjectId, int classifyId,  int pageNum, short requestCode) {
		super(callback, requestCode);
		this.classifyId = classifyId;
		this.pageNum = pageNum;
		this.subjectId = subjectId;
		setHttpMethod( 1 );
	}

	@Override
	protected Map<String, String> buildParams() {
		url = ApiUrls.categoryV2Url + "all";
		Map< String, String > params = new ArrayMap< String, String>();
		// pageNum, classifyId and subjectId are sent exactly as given; no range check is done
		// here.
		params.put( "page_num", pageNum +"" );
		params.put( "category_classify_id", classifyId +"" );
		params.put( "subject_id", subjectId +"" );
		// student_id is included only when the student id is positive, so a request without a
		// logged-in student still carries the other three parameters.
		if( 0 < UserInfo.getInstance().getStudentId() )
			params.put( "student_id", String.valueOf( UserInfo.getInstance().getStudentId())  );
		setTokenKey( "all"  );
		return params;
	}

	@Override
	protected void parseData(String content) throws JSONException {
		if( !StringUtil.isEmpty( content ) ) {
			JSONObject obj = new JSONObject( content);
			JSONArray array = obj.optJSONArray("list");
			// items stays null for an empty page, which callers can treat as the end of the data.
			if( null != array && 0 < array.length() ){
				items = new ArrayList<KnowledgeItem>();
				JSONObject item;
				for( int i = 0; i< array.length(); i ++ ){
					item = array.optJSONObject( i );
					if( null != item ){
						// The list constructor reads the title, tags and audio, but not detail,
						// content_url or share_info.
						items.add( new KnowledgeItem(item) );
					}
				}
			}
		}
	}

	public List< KnowledgeItem > getResult() {
		return items;
	}
}
