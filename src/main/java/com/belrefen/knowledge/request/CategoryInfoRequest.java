/*
 * Fetches the detail of one extended question for the KnowledgeItem passed in and writes the
 * answer straight into that same object. Any related course entries are collected as a separate
 * result. The caller keeps its reference to the item and reads the refreshed fields after the
 * callback, and getResult returns only the courses.
 */
package com.belrefen.knowledge.request;

import android.support.v4.util.ArrayMap;

import com.belrefen.account.UserInfo;
import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.StringUtil;
import com.belrefen.home.entity.CourseInfo;
import com.belrefen.knowledge.model.KnowledgeItem;
import com.belrefen.util.http.ResponseCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Function: 获取一个拓展问题的详情
 */
public class CategoryInfoRequest extends JsonApiRequest {

	private KnowledgeItem item;
	private List< CourseInfo > courses;
	private String source;

	public CategoryInfoRequest(ResponseCallback callback, short requestCode, KnowledgeItem item, String source) {
		super(callback, requestCode);
		setHttpMethod( 1 );
		this.item = item;
		this.source = source;
	}

	@Override
	protected Map<String, String> buildParams() {
		// item must be non-null when parameters are built; the source string is sent as-is under
		// from.
		url = ApiUrls.categoryV2Url + "getOneCategoryInfo";
		Map< String, String > params = new ArrayMap< String, String>();
		params.put( "category_id", String.valueOf( item.getCategoryId() ) );
		params.put( "student_id", String.valueOf( UserInfo.getInstance().getStudentId())  );
		params.put( "from", this.source);
		setTokenKey( "getOneCategoryInfo"   );
		return params;
	}

	@Override
	protected void parseData(String content) throws JSONException {
		// An empty body leaves both the item and courses unchanged; malformed JSON throws
		// JSONException to the base class.
		if( !StringUtil.isEmpty( content ) ) {
			JSONObject obj = new JSONObject( content);
			JSONObject dataObj = obj.optJSONObject( "list");
			// Updates the caller's item in place through fromJson, which keeps its title and any
			// older tags or audio when these keys are missing.
			if( null != dataObj ) item.fromJson( dataObj );

			// buy_course is read from inside list; without list there are no courses.
			JSONArray array = null != dataObj ? dataObj.optJSONArray("buy_course") : null;
			// courses stays null when the array is missing or empty, so getResult can return null.
			if( null != array && 0 < array.length() ){
				courses = new ArrayList<CourseInfo>();
				JSONObject item;
				for( int i = 0; i< array.length(); i ++ ){
					item = array.optJSONObject( i );
					if( null != item ){
						courses.add( new CourseInfo(item) );
					}
				}
			}
		}
	}

	public List< CourseInfo > getResult() {
		return courses;
	}

}
