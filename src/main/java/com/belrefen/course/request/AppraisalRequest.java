/*
 * Fetches the appraisals of one course, sending only course_id, and parses list.appraisal_list
 * into Appraisal objects available from getResult.
 */
package com.belrefen.course.request;

import android.support.v4.util.ArrayMap;

import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.util.StringUtil;
import com.belrefen.course.model.Appraisal;
import com.belrefen.util.http.ResponseCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @return list of {@link Appraisal}
 * @see Appraisal
 */
public class AppraisalRequest extends JsonApiRequest {

    private List<Appraisal> appraisals;
    /**
     * Fixed at construction; each buildParams call builds a new map from it.
     */
    private long            courseId;

    public AppraisalRequest(ResponseCallback callback, short action,
            long courseId) {
        super(callback, action);
        this.courseId = courseId;
        setHttpMethod(1);
    }

    @Override
    protected Map<String, String> buildParams() {
        // The endpoint name is also used as the token key, as in the other course requests here.
        url = ApiUrls.courseUrl + "getAppraisal";
        setTokenKey("getAppraisal");
        Map<String, String> map = new ArrayMap<String, String>();
        map.put("course_id", String.valueOf(courseId));
        return map;
    }

    @Override
    protected void parseData(String data) throws JSONException {
        // appraisals stays null on empty data, an absent list object, or an absent or empty
        // appraisal_list, so callers must handle null; entries that are not objects are skipped.
        if (StringUtil.isEmpty(data)) {
            return;
        }
        JSONObject json = new JSONObject(data).optJSONObject("list");
        if (json == null)
            return;
        JSONArray array = json.optJSONArray("appraisal_list");
        if (array != null && array.length() > 0) {
            appraisals = new ArrayList<Appraisal>();
            JSONObject object;
            for (int i = 0; i < array.length(); i++) {
                object = array.optJSONObject(i);
                if (object != null)
                    appraisals.add(new Appraisal(object));
            }
        }
    }

    public List<Appraisal> getResult() {
        return appraisals;
    }

}
