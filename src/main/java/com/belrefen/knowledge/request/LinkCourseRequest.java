/*
 * Fetches the courses linked to one extended question by category id. Each JSON entry in the list
 * becomes a CourseInfo, available from getResult after the callback.
 */
package com.belrefen.knowledge.request;

import android.support.v4.util.ArrayMap;

import com.belrefen.account.UserInfo;
import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.StringUtil;
import com.belrefen.home.entity.CourseInfo;
import com.belrefen.util.http.ResponseCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Function:查课堂模块
 */
public class LinkCourseRequest extends JsonApiRequest {

	private long categoryId;
	private List< CourseInfo > courses;

	public LinkCourseRequest(ResponseCallback callback, short requestCode, long categoryId) {
		super(callback, requestCode);
		this.categoryId = categoryId;
		setHttpMethod( 1 );
	}

	@Override
	protected Map<String, String> buildParams() {
		url = ApiUrls.categoryV2Url + "linkCourse";
		Map< String, String > params = new ArrayMap< String, String>();
		// Takes the category id given to the constructor, not a KnowledgeItem, so it can be called
		// with only an id.
		params.put( "category_id", String.valueOf( categoryId) );
		params.put( "student_id", String.valueOf( UserInfo.getInstance().getStudentId())  );
		setTokenKey( "linkCourse" );
		return params;
	}

	@Override
	protected void parseData(String content) throws JSONException {
		if( !StringUtil.isEmpty( content ) ) {
			JSONObject obj = new JSONObject( content);
			JSONArray array = obj.optJSONArray("list");
			// courses stays null when the list is missing or empty; entries that are not objects
			// are skipped.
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
