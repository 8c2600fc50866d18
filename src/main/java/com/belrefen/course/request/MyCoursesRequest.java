/*
 * Fetches one page of the courses the current student owns and returns them as CourseInfo objects,
 * each flagged as bought. Unlike the other course requests here, the reply's list key holds the
 * array itself rather than an object wrapping it.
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
public class MyCoursesRequest extends JsonApiRequest {

    private List<CourseInfo> courses;
    /**
     * Fixed at construction and sent as page_num, so another page needs a new request.
     */
    private int pageNum;

    public MyCoursesRequest(ResponseCallback callback, short action,
            int pageNum) {
        super(callback, action);
        this.pageNum = pageNum;
    }

    @Override
    protected Map<String, String> buildParams() {
        url = ApiUrls.userUrl + "getMyAllCourse";
        Map<String, String> map = new ArrayMap<String, String>();
        map.put("student_id", String.valueOf(UserInfo.getInstance().getStudentId()));
        map.put("page_num", String.valueOf(pageNum));
        setTokenKey("getMyAllCourse");
        return map;
    }

    @Override
    protected void parseData(String data) throws JSONException {
        if (StringUtil.isEmpty(data)) {
            return;
        }
        // courses stays null for empty data or an absent or empty list array; entries that are not
        // objects are skipped.
        JSONArray array = new JSONObject(data).optJSONArray("list");
        if (array != null && array.length() > 0) {
            courses = new ArrayList<CourseInfo>();
            JSONObject object;
            CourseInfo info;
            for (int i = 0; i < array.length(); i++) {
                object = array.optJSONObject(i);
                if (object != null){
                    info = new CourseInfo(object);
                    // The bought flag is set on every entry parsed from this reply, after
                    // construction, whatever the JSON holds.
                    info.setHasBuy(true);
                    courses.add(info);
                }
            }
        }
    }

    public List<CourseInfo> getResult() {
        return courses;
    }

}
