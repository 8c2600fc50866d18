/*
 * Drives the paged question list. startLoad sends a ListTask for the current subject, type and
 * page with request code 68, and onRequestDone turns the outcome into view calls. pageNum is the
 * page requested next: the caller sets it, and each successful non-empty page advances it by one.
 * setView also fills the subject filter from the cached subjects, with an "all" entry first.
 */
package com.belrefen.faq.presenter;

import android.content.Context;

import com.belrefen.account.Subject;
import com.belrefen.account.UserInfo;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.StringUtil;
import com.belrefen.faq.contract.FaqListView;
import com.belrefen.faq.model.Question;
import com.belrefen.faq.task.ListTask;
import com.belrefen.util.cache.SubjectCache;
import com.belrefen.util.http.ResponseCallback;
import com.sylera.snail.cpa.CpaApplication;
import com.sylera.snail.cpa.R;

import java.util.List;

/**
 * 问答列表页逻辑
 */
public class ListPresenter implements ResponseCallback {
    private FaqListView view;
    private ListTask task;

    private int pageNum;

    private int subjectId;

    private String type;


    public void startLoad() {
        if (task != null) {
            task.cancel();
        }
        // The task captures subjectId and pageNum when it is created, so setters called later only
        // affect the next startLoad.
        task = new ListTask(this, (short) 68, subjectId, pageNum);
        task.setType(type);
        task.start();
    }

    /**
     * 设置科目id
     * @param subjectId
     */
    public void setSubjectId(int subjectId) {
        this.subjectId = subjectId;
    }

    public void setView(FaqListView view) {
        this.view = view;
        Context context = CpaApplication.getInstance().getApplicationContext();
        if (context != null) {
            // The view is assigned first because buildSubjectOptions passes its result straight to
            // it.
            buildSubjectOptions(SubjectCache.loadSubjects(context), context.getString(R.string.course_type_all));
        }
    }

    /**
     * 设置请求类型（拼接在接口地址后）
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Prepends the "all" choice with id 0, so two subjects give arrays of length three: index 0 is
     * "all", and indexes 1 and 2 are the subjects. A null subject leaves a null name and id 0 in
     * its slot, and a null list shows nothing. The view must already be set.
     */
    public void buildSubjectOptions(List<Subject> subjects, String all) {
        if (subjects == null) {
            return;
        }
        String[] names = new String[subjects.size() + 1];
        int[] ids = new int[names.length];
        names[0] = all;
        ids[0] = 0;
        for (int i = 0; i < subjects.size(); i++) {
            Subject subject = subjects.get(i);
            if (subject != null) {
                names[i + 1] = subject.getName();
                ids[i + 1] = subject.getSubjectId();
            }
        }
        view.showSubjects(names, ids);

    }


    @Override
    public void onRequestDone(short callBackType) {
        final short reqCode = JsonApiRequest.getCode(callBackType);
        short errCode = JsonApiRequest.getErrorType(callBackType);

        switch (reqCode) {
            case 68:
                view.hideProgress();

                switch (errCode) {
                    case 0:
                        if (task != null) {
                            List<Question> qList = task.getResult();
                            // If the response marked the user as logged out, the stored user info
                            // is reset; with no application context the method returns without
                            // updating the list.
                            if (task.loggedOut) {
                                Context context = CpaApplication.getInstance().getApplicationContext();
                                if(context==null){
                                    return;
                                }
                                UserInfo.getInstance().reset(context);
                            }
                            // ListTask leaves its list null when the response has no list or an
                            // empty one, so null means no more results. For example, with pageNum
                            // 1 a page of questions clears the old rows, shows the new ones and
                            // moves pageNum to 2. A null result on page 1 shows the empty state
                            // and on page 2 an error, and either way paging stops.
                            if (qList != null) {
                                if (pageNum == 1) {
                                    view.clearList();
                                }
                                view.showList(qList);
                                view.setHasMore(true);
                                pageNum++;

                            } else {
                                if (pageNum == 1) {
                                    view.showEmpty();
                                } else {
                                    view.showError(task.message);
                                }
                                view.setHasMore(false);
                            }
                        }
                        break;
                    // This error type shows the offline state as well as the task's message.
                    case 8192:
                        if (task != null) {
                            view.showNoNetwork();
                            view.showError(task.message);
                        }
                        break;
                    // This error type is handled like an empty result: the empty state on the
                    // first page, the message on later pages, and no more paging.
                    case 12288:
                        if (task != null) {
                            if (pageNum == 1) {
                                view.showEmpty();
                            } else {
                                view.showError(task.message);
                            }
                            view.setHasMore(false);
                        }
                        break;
                    default:
                        if (task != null) {
                            view.showError(task.message);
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

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;

    }
}
