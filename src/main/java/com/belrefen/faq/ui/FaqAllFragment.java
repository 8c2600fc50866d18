/*
 * Lists all FAQs through the shared base list. On each return it either reloads page 1 when
 * throttle slot 5 is due, or, if the details screen changed a like, redraws only the row that was
 * opened.
 */
package com.belrefen.faq.ui;

import com.belrefen.faq.adapter.FaqManager;
import com.belrefen.util.CheckThrottle;
import com.sylera.snail.cpa.AccountActivity;
import com.sylera.snail.cpa.R;

/**
 * 全部FAQ界面
 */
public class FaqAllFragment extends FaqBaseFragment {

    @Override
    protected void loadData() {
        listPresenter.setType("all");
    }

    @Override
    public void showNoNetwork() {
        AccountActivity.launch(getActivity(), (short) 1);
    }

    @Override
    public void onLoadData() {
        super.onLoadData();
        // A due full reload replaces the single-row patch, because the fresh page 1 already
        // carries the new like state.
        if (CheckThrottle.getInstance().isCheckDue(5) && listPresenter != null) {
            listPresenter.setPageNum(1);
            listPresenter.startLoad();
        } else {
            final FaqManager fm =FaqManager.getInstance();
            // position is set by the base class when a row is opened (event 128). It is reset to
            // -1 so the same row is not redrawn on a later return.
            if (fm.likeChanged && position > -1) {
                fm.likeChanged = false;
                adapter.notifyItemChanged(position);
                position = -1;
            }
        }
    }

    @Override
    public void initViews() {
        setTitle(R.string.kaoba_good_faq);
        createRightIcon(R.drawable.home_ic_consult).setOnClickListener(this);
        // Slot 5 is stamped before super.initViews, which starts the first load.
        CheckThrottle.getInstance().setLastCheckTime(5,true);
        super.initViews();
    }
}
