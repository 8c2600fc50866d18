/*
 * Loads full details of one course for the current student, using a CourseInfo the caller already
 * holds for the course id and subject. getResult returns a new CourseInfo rather than updating the
 * one passed in, and stays null until a reply containing list.course_info is parsed.
 */
package com.belrefen.course.request;

import android.support.v4.util.ArrayMap;

import com.belrefen.account.UserInfo;
import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.StringUtil;
import com.belrefen.home.entity.CourseInfo;
import com.belrefen.util.http.ResponseCallback;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * parse course info
 */
public class CourseInfoRequest extends JsonApiRequest {

    /**
     * Input course supplying the course id and the subject fields; courseInfo below holds the
     * parsed result.
     */
    private CourseInfo course;
    private CourseInfo courseInfo;

    public CourseInfoRequest(ResponseCallback callback, CourseInfo data,
            short action) {
        super(callback, action);
        this.course = data;
        setHttpMethod(1);
    }

    @Override
    protected Map<String, String> buildParams() {
        url = ApiUrls.courseUrl + "one";
        Map<String, String> map = new ArrayMap<String, String>();
        // The student id is read when parameters are built, not when the request is created.
        map.put("student_id", "" + UserInfo.getInstance().getStudentId());
        map.put("course_id", String.valueOf(course.getCourseId()));
        setTokenKey("one");
        return map;
    }

    @Override
    protected void parseData(String data) throws JSONException {
        if (StringUtil.isEmpty(data)) {
            return;
        }
        JSONObject json = new JSONObject(data).optJSONObject("list");
        if (json == null)
            return;
        JSONObject courseJson = json.optJSONObject("course_info");
        if (courseJson != null) {
            courseInfo = new CourseInfo();
            // Subject id and name come from the input course and are set before parse runs on the
            // JSON object.
            courseInfo.setSubjectId(course.getSubjectId());
            courseInfo.setSubjectName(course.getSubjectName());
            courseInfo.parse(courseJson);
        }
    }

    public CourseInfo getResult() {
        return courseInfo;
    }

}
