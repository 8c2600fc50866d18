/*
 * Sends a like-related request whose endpoint and token key are both the action string, such as
 * "like", along with the question and student ids. On status code 11999999, parseData sets the
 * question's like flag to 1 for "like" and to 0 for any other action.
 */
package com.belrefen.faq.task;

import android.support.v4.util.ArrayMap;

import com.belrefen.account.UserInfo;
import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.faq.model.Question;
import com.belrefen.util.http.ResponseCallback;

import java.util.Map;

/**
 * 问答点赞请求task
 */
public class LikeTask extends JsonApiRequest {
    private String action;
    private Question question;

    public LikeTask(ResponseCallback callback, short reqCode, String action, Question question) {
        super(callback, reqCode);
        this.action = action;
        this.question = question;

    }


    @Override
    protected Map<String, String> buildParams() {
        this.url = ApiUrls.questionUrl + action;
        Map<String, String> params = new ArrayMap<>();
        params.put("question_id", String.valueOf(question.getQuestionId()));
        params.put("student_id", String.valueOf(UserInfo.getInstance().getStudentId()));
        setTokenKey(action);
        return params;
    }


    @Override
    protected void parseData(String data) {
        if (this.statusCode == 11999999 && question != null) {
            if ("like".equals(action)) {
                question.setLike(1);
            } else {
                question.setLike(0);
            }
        }

    }

    /**
     * Returns the action rather than parsed data, so callbacks can tell which action completed.
     */
    public String getResult() {
        return action;

    }
}
