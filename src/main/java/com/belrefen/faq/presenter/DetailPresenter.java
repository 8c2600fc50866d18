/*
 * Loads one question's detail for a screen: startLoad runs a DetailTask with request code 70 on
 * the held Question, and onRequestDone receives the result. The task updates that same Question
 * from the response and collects recommended courses, which are shown only when the question has a
 * share URL. setView must be called before the response arrives, or the response is dropped.
 * release detaches the view and cancels the task.
 */
package com.belrefen.faq.presenter;

import android.content.Context;

import com.belrefen.account.UserInfo;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.StringUtil;
import com.belrefen.faq.contract.FaqDetailView;
import com.belrefen.faq.model.Question;
import com.belrefen.faq.task.DetailTask;
import com.belrefen.home.entity.CourseInfo;
import com.belrefen.util.http.ResponseCallback;
import com.sylera.snail.cpa.CpaApplication;

import java.util.List;

public class    DetailPresenter implements ResponseCallback {
    private FaqDetailView view;
    private Question question;
    private DetailTask task;

    public DetailPresenter(Question question) {
        this.question = question;
    }

    public void startLoad() {
        // Cancels any running request before starting a new one, so onRequestDone only reads the
        // latest task's result.
        if (task != null) {
            task.cancel();
        }
        task = new DetailTask(this, (short) 70, question);
        task.start();
    }


    public void setView(FaqDetailView view) {
        this.view = view;
    }


    @Override
    public void onRequestDone(short callBackType) {
        final short reqCode = JsonApiRequest.getCode(callBackType);
        short errCode = JsonApiRequest.getErrorType(callBackType);

        switch (reqCode) {
            case 70:
                if (view == null || task == null) {
                    return;
                }
                view.hideLoading();

                switch (errCode) {
                    case 0:
                        // On success, a logged-out flag from the task resets the stored user info
                        // before the recommendations are shown.
                        if (task.loggedOut) {
                            Context context = CpaApplication.getInstance().getApplicationContext();
                            UserInfo.getInstance().reset(context);
                        }
                        if (!StringUtil.isEmpty(question.getShareUrl())) {
                            List<CourseInfo> actList = task.getResult();
                            view.showRecommend(actList);
                        }
                        break;
                    default:
                        view.showError(task.message);
                        break;

                }
                break;
            default:
                break;
        }
    }

    public void release() {
        view = null;
        StringUtil.cancelTasks(task);

        if (null != question) {
            question = null;
        }
    }
}
