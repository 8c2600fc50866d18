/*
 * Lists the "myQuestions" type through the base list. A row whose like succeeds here, or whose
 * like changed on the details screen, is removed. Throttle slot 5, which FaqAllFragment checks
 * before reloading, is updated after each such removal.
 */
package com.belrefen.faq.ui;

import com.belrefen.faq.adapter.FaqManager;
import com.belrefen.util.CheckThrottle;
import com.sylera.snail.cpa.R;

/**
 * 我的提问界面
 */
public class FaqMyQuestionsFragment extends FaqBaseFragment {

    @Override
    protected void loadData() {
        listPresenter.setType("myQuestions");
    }

    @Override
    public void onLoadData() {
        super.onLoadData();
        if (CheckThrottle.getInstance().isCheckDue(6) && listPresenter != null) {
            listPresenter.setPageNum(1);
            listPresenter.startLoad();
        } else {
            final FaqManager fm =FaqManager.getInstance();
            if (fm.likeChanged && position > -1) {
                fm.likeChanged = false;
                if (null != adapter) {
                    adapter.removeItem(position);
                }
                // Slot 5 is the one FaqAllFragment checks, so the all-FAQ list learns that like
                // data changed.
                CheckThrottle.getInstance().setLastCheckTime(5,false);
                position = -1;
            }
        }
    }


    @Override
    public void initViews() {
        setTitle(R.string.faq_my_collect);
        createBackButton();
        setAutoLoad(true);
        // Clears a stale flag so an earlier details visit from another list does not remove a row
        // here.
        FaqManager.getInstance().likeChanged=false;
        CheckThrottle.getInstance().setLastCheckTime(6,true);
        super.initViews();
    }

    @Override
    public void onLikeSucceeded(String msg, String action, int allLikeNum) {
        // 取消赞后，从列表中删除
        if (position > -1) {
            // Removal must come before super.onLikeSucceeded, which resets position to -1. Calling
            // it first would skip the removal.
            adapter.removeItem(position);
        }
        CheckThrottle.getInstance().setLastCheckTime(5,false);
        super.onLikeSucceeded(msg, action, allLikeNum);
    }
}
