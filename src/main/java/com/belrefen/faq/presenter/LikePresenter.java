/*
 * Sends a like request for one question and relays its outcome to a LikeView. setAction and
 * setQuestion must be called before startLike, because LikeTask builds its URL from the action and
 * reads the question id. After a successful response the held question is cleared, so another like
 * needs setQuestion again.
 */
package com.belrefen.faq.presenter;

import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.StringUtil;
import com.belrefen.faq.contract.LikeView;
import com.belrefen.faq.model.Question;
import com.belrefen.faq.task.LikeTask;
import com.belrefen.util.http.ResponseCallback;

public class LikePresenter implements ResponseCallback {
    private LikeView view;
    private Question question;
    private LikeTask task;


    private String action;

    /**
     * 发送点赞请求
     */
    public void startLike() {
        if (task != null) {
            task.cancel();
        }
        task = new LikeTask(this, (short) 72, action, question);
        task.start();
    }


    public void setQuestion(Question question) {
        this.question = question;
    }


    public void setView(LikeView view) {
        this.view = view;
    }


    @Override
    public void onRequestDone(short callBackType) {
        // Without a view the response is ignored.
        if (view == null) {
            return;
        }
        final short reqCode = JsonApiRequest.getCode(callBackType);
        short errCode = JsonApiRequest.getErrorType(callBackType);

        switch (reqCode) {
            case 72:
                switch (errCode) {
                    case 0:
                        if (task != null) {
                            // The task returns the action it was built with, so the view can tell
                            // which request finished; the count comes from the question, which the
                            // task may have just updated.
                            view.onLikeSucceeded(task.message, task.getResult(), question.getAllLikeNum());
                            question = null;
                        }
                        break;
                    default:
                        if (task != null) {
                            view.onLikeFailed(task.message, task.getResult(), errCode);
                        }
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
    }

    /**
     * 点赞请求的动作参数（拼接在接口地址后，如 like）
     * @param action
     */
    public void setAction(String action) {
        this.action = action;
    }
}
