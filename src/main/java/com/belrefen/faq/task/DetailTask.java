/*
 * Requests one question's full record and the courses recommended with it. buildParams posts the
 * question id and current student id to getOneQuestionInfo. parseData reads the "list" object,
 * updates the passed Question in place, and builds the CourseInfo entries that getResult exposes.
 */
package com.belrefen.faq.task;

import android.support.v4.util.ArrayMap;

import com.belrefen.account.UserInfo;
import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.StringUtil;
import com.belrefen.faq.model.Question;
import com.belrefen.home.entity.CourseInfo;
import com.belrefen.util.http.ResponseCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailTask extends JsonApiRequest {
    private List<CourseInfo> recommendList;
    private Question question;

    public DetailTask(ResponseCallback callback, short reqCode, Question question) {
        super(callback, reqCode);
        this.question = question;
        setHttpMethod(1);
    }


    @Override
    protected Map<String, String> buildParams() {
        this.url = ApiUrls.questionUrl + "getOneQuestionInfo";
        Map<String, String> params = new ArrayMap<>();
        params.put("question_id", String.valueOf(question.getQuestionId()));
        params.put("student_id", String.valueOf(UserInfo.getInstance().getStudentId()));
        setTokenKey("getOneQuestionInfo");
        return params;
    }


    @Override
    protected void parseData(String data) throws JSONException {
        if (!StringUtil.isEmpty(data)) {
            JSONObject jQ = new JSONObject(data).optJSONObject("list");

            // A missing "list" object leaves both the question and the recommendations untouched.
            if (jQ != null) {
                // Updating the shared Question lets the presenter and any screen holding it see
                // the server's fields.
                question.updateFromJson(jQ);
                JSONArray jrc = jQ.optJSONArray("recomment_course_info");
                // The list stays null when the array is absent or empty, and entries that are not
                // objects are skipped, so callers must handle a null result.
                if (jrc != null && jrc.length() > 0) {
                    recommendList = new ArrayList<>();
                    for (int i = 0; i < jrc.length(); i++) {
                        JSONObject j = jrc.optJSONObject(i);
                        if (j != null) {
                            CourseInfo course = new CourseInfo();
                            course.parseBasic(j);
                            recommendList.add(course);
                        }
                    }
                }
            }
        }
    }

    public List<CourseInfo> getResult() {
        return recommendList;
    }
}
