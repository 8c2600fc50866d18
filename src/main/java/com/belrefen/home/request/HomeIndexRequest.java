/*
 * Requests the home page index for one subject and parses the reply into course lists, a knowledge
 * point, subjects, course types and ads. buildParams sets the url and form parameters; parseData
 * then fills the fields, which the getters expose. Each list stays null when its array is absent
 * or empty, so callers must check for null.
 */
package com.belrefen.home.request;

import android.support.v4.util.ArrayMap;

import com.belrefen.account.Subject;
import com.belrefen.account.UserInfo;
import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.StringUtil;
import com.belrefen.course.model.CourseType;
import com.belrefen.home.entity.AdInfo;
import com.belrefen.home.entity.CourseInfo;
import com.belrefen.knowledge.model.KnowledgeItem;
import com.belrefen.util.http.ResponseCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeIndexRequest extends JsonApiRequest {

    private String response, subjectListJson;
    private List<AdInfo> ads;
    private List<CourseInfo> thisStudyList, bestList, systemList;
    private List<CourseType> cpaCourseTypes;
    private List<Subject> subjectList;
    private int subjectId;
    private int offsetNum;
    private KnowledgeItem knowledgePoint;

    /**
     * The subjectId is kept as given and sent as subject_id on each buildParams call.
     */
    public HomeIndexRequest(ResponseCallback callBack, int subjectId, short requestCode) {
        super(callBack, requestCode);
        this.subjectId = subjectId;
        this.setHttpMethod(1);
    }

    @Override
    protected Map<String, String> buildParams() {
        url = ApiUrls.indexV2Url + "cpaIndex";
        Map<String, String> params = new ArrayMap<>();
        params.put("subject_id", String.valueOf(subjectId));
        params.put("device_type", String.valueOf(1));
        params.put("states", "pro");
        // student_id is sent only for a positive student id, so a request with no logged-in
        // student leaves the key out.
        if (UserInfo.getInstance().getStudentId() > 0) {
            params.put("student_id", String.valueOf(UserInfo.getInstance().getStudentId()));
        }

        setTokenKey("cpaIndex");

        return params;
    }

    @Override
    protected void parseData(String str) throws JSONException {
        // An empty body leaves every field unset, including response; text that is not valid JSON
        // makes the JSONObject constructor throw JSONException to the caller.
        if (StringUtil.isEmpty(str)) {
            return;
        }

       this.response = str;

        // All content sits under the list object; if list is missing, only response is set.
        JSONObject data = (new JSONObject(str)).optJSONObject("list");
        if (data != null) {
            JSONArray arr;
            JSONObject _item;

            // Entries that are not objects are skipped in this loop and in each loop below, so a
            // list may be shorter than its array.
            arr = data.optJSONArray("this_study_list");
            if (arr != null && arr.length() > 0) {
                thisStudyList = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    _item = arr.optJSONObject(i);
                    if (_item != null) {
                        // Each CourseInfo built here reads subject_id and subject_name from its
                        // own entry, because it uses the JSON constructor rather than parse.
                        thisStudyList.add(new CourseInfo(_item));
                    }
                }
            }

            arr = data.optJSONArray("best_list");
            if (arr != null && arr.length() > 0) {
                bestList = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    _item = arr.optJSONObject(i);
                    if (_item != null) {
                        bestList.add(new CourseInfo(_item));
                    }
                }
            }

            arr = data.optJSONArray("system_list");
            if (arr != null && arr.length() > 0) {
                systemList = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    _item = arr.optJSONObject(i);
                    if (_item != null) {
                        systemList.add(new CourseInfo(_item));
                    }
                }
            }

            _item = data.optJSONObject("knowledge_point");
            if(_item != null) {
                knowledgePoint = new KnowledgeItem(_item);
            }

            arr = data.optJSONArray("subject_list");
            // optString on an array value returns its JSON text, and returns an empty string when
            // the key is absent; this raw text is kept beside the parsed Subject list.
            subjectListJson = data.optString("subject_list");
            if (arr != null && arr.length() > 0) {
                subjectList = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    _item = arr.optJSONObject(i);
                    if (_item != null) {
                        subjectList.add(new Subject(_item));
                    }
                }
            }
            // A missing offset_num gives 0.
            offsetNum = data.optInt("offset_num");

            arr = data.optJSONArray("cpa_course_type_list");
            if (arr != null && arr.length() > 0) {
                cpaCourseTypes = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    _item = arr.optJSONObject(i);
                    if (_item != null) {
                        cpaCourseTypes.add(new CourseType(_item));
                    }
                }
            }

            arr = data.optJSONArray("ad");
            if (arr != null && arr.length() > 0) {
                ads = new ArrayList<>();

                for (int i = 0; i < arr.length(); i++) {
                    _item = arr.optJSONObject(i);
                    if (_item != null) {
                        ads.add(new AdInfo(_item));
                    }
                }
            }
        }
    }

    /**
     * Returns the best_list courses; this_study_list and system_list have their own getters.
     */
    public List<CourseInfo> getResult() {
        return bestList;
    }

    public List<CourseType> getCpaCourseTypes() {
        return cpaCourseTypes;
    }

    public List<AdInfo> getAds() {
        return ads;
    }

    public String getResponse() {
        return response;
    }

    public String getSubjectListJson() {
        return subjectListJson;
    }

    public KnowledgeItem getKnowledgePoint() {
        return knowledgePoint;
    }

    public List<CourseInfo> getThisStudyList() {
        return thisStudyList;
    }

    public List<CourseInfo> getSystemList() {
        return systemList;
    }
}
