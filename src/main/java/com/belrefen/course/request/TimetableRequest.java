/*
 * Fetches the current student's timetable and produces two results: today's course parts and a map
 * of dates that have courses. Dates from timetable_list keys and, when today has entries, today's
 * date are each stored as both key and value, so repeats collapse into one entry. CoursePresenter
 * shows today's courses and passes the date map to the page.
 */
package com.belrefen.course.request;

import android.support.v4.util.ArrayMap;

import com.belrefen.account.UserInfo;
import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.DateUtil;
import com.belrefen.common.util.StringUtil;
import com.belrefen.course.model.CoursePart;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @return list of {@link CoursePart}
 * @see CoursePart
 */
public class TimetableRequest extends JsonApiRequest {

    private List<CoursePart>   todayCourses;
    private Map<String, String> dates;

    protected TimetableRequest() {
        super(null, (short) 0);
    }

    @Override
    protected Map<String, String> buildParams() {
        url = ApiUrls.userUrl + "getMyTimetable";
        Map<String, String> map = new ArrayMap<String, String>();
        map.put("student_id",
                String.valueOf(UserInfo.getInstance().getStudentId()));
        setTokenKey("getMyTimetable");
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

        // Created whenever a list object exists, so such a reply yields at worst an empty map;
        // empty data or no list object leaves it null.
        dates = new ArrayMap<String, String>();

        JSONArray array = json.optJSONArray("today");
        if (array != null && array.length() > 0) {
            todayCourses = new ArrayList<CoursePart>();

            // Today's key comes from the device clock converted to seconds and formatted as
            // year-month-day, and is added only when the today array has entries.
            String today = DateUtil.formatDate(
                    System.currentTimeMillis() / 1000, "yyyy-MM-dd");
            dates.put(today, today);

            for (int i = 0; i < array.length(); i++) {
                todayCourses.add(new CoursePart(array.optJSONObject(i)));
            }
        }
        json = json.optJSONObject("timetable_list");
        if (json != null) {
            // Only the keys of timetable_list are used; their values are ignored.
            Iterator<String> iterator = json.keys();
            String date;
            while (iterator.hasNext()) {
                date = iterator.next();
                dates.put(date, date);
            }
        }
    }

    public Map<String, String> getResult() {
        return dates;
    }

    public List<CoursePart> getTodayCourses() {
        return todayCourses;
    }

}
