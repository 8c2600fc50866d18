/*
 * Requests one page of the full course catalogue filtered by subject and course type, and parses
 * the reply's list.course_info array into CourseInfo objects. Filters go into a map that lives as
 * long as the request, so setFilter must run before parameters are built.
 */
package com.belrefen.course.request;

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
 * @return list of {@link CourseInfo}
 * @see CourseInfo
 */
public class AllCoursesRequest extends JsonApiRequest {

    private List<CourseInfo> courses;
    private Map<String, String> params;

    public AllCoursesRequest(ResponseCallback callback, short action) {
        super(callback, action);
        setHttpMethod(1);
        // The same map instance is returned from buildParams, so a request without setFilter sends
        // an empty parameter map.
        params = new ArrayMap<String, String>();
    }

    @Override
    protected Map<String, String> buildParams() {
        url = ApiUrls.courseUrl + "all";
        setTokenKey("all");
        return params;
    }

    /**
     * Repeated calls overwrite the same keys; the student id is read from the current user at call
     * time, and states and device_type are fixed values.
     */
    public void setFilter(int subject, int type, int pageNum) {
        params.put("subject_id", String.valueOf(subject));
        params.put("course_type", String.valueOf(type));
        params.put("page_num", String.valueOf(pageNum));
        params.put("student_id", String.valueOf(UserInfo.getInstance().getStudentId()));
        params.put("states", "pro");
        params.put("device_type", String.valueOf(1));
    }

    @Override
    protected void parseData(String data) throws JSONException {
        // courses stays null when data is empty, list is absent, or course_info is absent or
        // empty; entries that are not objects are skipped.
        if (StringUtil.isEmpty(data)) {
            return;
        }
        JSONObject json = new JSONObject(data).optJSONObject("list");
        if (json == null)
            return;
        JSONArray array = json.optJSONArray("course_info");
        if (array != null && array.length() > 0) {
            courses = new ArrayList<CourseInfo>();
            JSONObject object;
            for (int i = 0; i < array.length(); i++) {
                object = array.optJSONObject(i);
                if (object != null)
                    courses.add(new CourseInfo(object));
            }
        }
    }

    public List<CourseInfo> getResult() {
        return courses;
    }

}
