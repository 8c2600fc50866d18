/*
 * Fetches one page of questions for a subject. buildParams posts the subject id, student id and
 * page number to an endpoint named by the type, and parseData turns each object in the response's
 * "list" array into a Question for getResult.
 */
package com.belrefen.faq.task;

import android.support.v4.util.ArrayMap;

import com.belrefen.account.UserInfo;
import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.StringUtil;
import com.belrefen.faq.model.Question;
import com.belrefen.util.http.ResponseCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 问答列表请求逻辑
 */
public class ListTask extends JsonApiRequest {
    private int subjectId;
    private int pageNum;
    private List<Question> list;

    private String type;

    public ListTask(ResponseCallback callback, short reqCode, int subjectId, int page) {
        super(callback, reqCode);
        this.subjectId = subjectId;
        this.pageNum = page;
        setHttpMethod(1);
    }

    @Override
    protected Map<String, String> buildParams() {
        // An empty or unset type falls back to "all", which also becomes the token key.
        if (StringUtil.isEmpty(type)){
            type="all";
        }

        this.url = ApiUrls.questionUrl + type;
        Map<String, String> params = new ArrayMap<>();
        params.put("subject_id", String.valueOf(subjectId));
        params.put("student_id", String.valueOf(UserInfo.getInstance().getStudentId()));
        params.put("page_num", String.valueOf(pageNum));
        setTokenKey(type);
        return params;
    }


    @Override
    protected void parseData(String data) throws JSONException {
        if (!StringUtil.isEmpty(data)) {
            // The body is parsed once to check that "list" is an array and again to keep the
            // object; a "list" of any other type yields no result.
            JSONObject jQ = new JSONObject(data).optJSONArray("list") == null ? null : new JSONObject(data);
            if (jQ != null) {
                JSONArray qList = jQ.optJSONArray("list");
                // An empty array leaves the list null rather than empty, which ListPresenter reads
                // as the end of the results.
                if (qList != null && qList.length() > 0) {
                    list = new ArrayList<>();
                    for (int i = 0; i < qList.length(); i++) {
                        JSONObject jT = qList.optJSONObject(i);
                        if (jT != null){
                            list.add(new Question(jT));
                        }
                    }
                }
            }
        }

    }

    /**
     * 请求类型，拼接在接口地址后，为空时取 all
     */
    public void setType(String type) {
        this.type = type;
    }

    public List<Question> getResult() {
        return list;
    }
}
