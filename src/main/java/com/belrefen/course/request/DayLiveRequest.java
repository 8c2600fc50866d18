/*
 * Fetches the live course parts of one day for the current student, sending the date string passed
 * at construction, and parses list.now_live into CoursePart objects. It is built with no callback
 * and action 0, and its constructor is protected, so only this package or subclasses can create
 * it.
 */
package com.belrefen.course.request;

import android.support.v4.util.ArrayMap;

import com.belrefen.account.UserInfo;
import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.StringUtil;
import com.belrefen.course.model.CoursePart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @return list of {@link CoursePart}
 * @see CoursePart
 */
public class DayLiveRequest extends JsonApiRequest {

    /**
     * Sent unchanged as now_date; its format is whatever the caller passes.
     */
    private String   nowDate;
    private List<CoursePart> liveCourses;

    protected DayLiveRequest(String nowDate) {
        super(null, (short) 0);
        this.nowDate = nowDate;
    }

    @Override
    protected Map<String, String> buildParams() {
        url = ApiUrls.userUrl + "getDayCourseLive";
        Map<String, String> map = new ArrayMap<String, String>();
        map.put("student_id",
                String.valueOf(UserInfo.getInstance().getStudentId()));
        map.put("now_date", nowDate);
        setTokenKey("getDayCourseLive");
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

        // liveCourses stays null when now_live is absent or empty, which CoursePresenter turns
        // into the empty state; each part's own type decides whether it carries live info or
        // audio.
        JSONArray array = json.optJSONArray("now_live");
        if (array != null && array.length() > 0) {
            liveCourses = new ArrayList<CoursePart>();
            JSONObject object;
            for (int i = 0; i < array.length(); i++) {
                object = array.optJSONObject(i);
                if (object != null) {
                    liveCourses.add(new CoursePart(object));
                }
            }
        }
    }

    public List<CoursePart> getResult() {
        return liveCourses;
    }

}
