/*
 * Sends a chosen subject id to the server and parses the reply's value array into Subject objects
 * kept in subjectList.
 */
package com.belrefen.home.request;

import android.support.v4.util.ArrayMap;

import com.belrefen.account.Subject;
import com.belrefen.account.UserInfo;
import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.StringUtil;
import com.belrefen.util.http.ResponseCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifySeeSubjectRequest extends JsonApiRequest {

    private String subjectId = "";
    private List<Subject> subjectList;

    public ModifySeeSubjectRequest(ResponseCallback callBack, String subjectId, short requestCode) {
        super(callBack, requestCode);
        // The id string is sent as subject_id exactly as passed, with no numeric check.
        this.subjectId = subjectId;
    }

    @Override
    protected Map<String, String> buildParams() {
        url = ApiUrls.userV2Url + "modifySeeSubject";
        Map<String, String> params = new ArrayMap<>();
        params.put("subject_id", subjectId);
        // student_id is added only for a positive id, so it is left out when no student is logged
        // in.
        if (UserInfo.getInstance().getStudentId() > 0) {
            params.put("student_id", String.valueOf(UserInfo.getInstance().getStudentId()));
        }

        setTokenKey("modifySeeSubject");

        return params;
    }

    @Override
    protected void parseData(String str) throws JSONException {
        // Empty text returns early and leaves subjectList null; text that is not valid JSON throws
        // JSONException.
        if (StringUtil.isEmpty(str)) {
            return;
        }

        JSONObject data = new JSONObject(str);
        if (data == null) {
            return;
        }
        JSONArray arr = data.optJSONArray("value");
        JSONObject _item;

        // subjectList is created only for a non-empty array, and entries that are not objects are
        // skipped.
        if (arr != null && arr.length() > 0) {
            subjectList = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                _item = arr.optJSONObject(i);
                if (_item != null) {
                    subjectList.add(new Subject(_item));
                }
            }
        }
    }
}
