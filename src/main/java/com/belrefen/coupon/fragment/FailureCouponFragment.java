/*
 * Adds a paged coupon list to CouponBaseFragment, loaded by a CouponPagePresenter that is built
 * from couponType and reports back to this fragment. Refresh resets the presenter to page 1 and
 * load-more fetches its current page; the presenter advances the page itself after each loaded
 * list. One extra button opens CouponActivity with a couponType extra of 10.
 */
package com.belrefen.coupon.fragment;

import android.content.Intent;
import android.view.View;

import com.belrefen.coupon.presenter.CouponPagePresenter;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.sylera.snail.cpa.CouponActivity;
import com.sylera.snail.cpa.R;

public class FailureCouponFragment extends CouponBaseFragment {
    private CouponPagePresenter failurePresenter;


    @Override
    public void initViews() {
        super.initViews();
        // couponType and refreshLayout come from the base class, so the presenter can only be
        // built after super.initViews.
        failurePresenter = new CouponPagePresenter(couponType);
        failurePresenter.setCallback(this);
        // Fires onRefresh, which needs the presenter created above.
        refreshLayout.autoRefresh();
    }

    @Override
    public void onClick(View view) {
        // The base class handles its own clicks first.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.coupon_btn_look_failure: {
                Intent intent = new Intent();
                intent.putExtra("couponType", 10);
                CouponActivity.launchWithIntent(activity, intent, (short) 9);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onLoadmore(RefreshLayout refreshLayout) {
        failurePresenter.startRequest();
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        failurePresenter.setPage(1);
        failurePresenter.startRequest();
    }
}
