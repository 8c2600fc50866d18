/*
 * Concrete coupon list that owns a CouponListPresenter built from the intent's couponType and
 * orderId. Pull-to-refresh resets the presenter to page 1 before requesting. Load-more requests
 * without resetting, which leaves paging to the presenter. initViews triggers the first refresh.
 */
package com.belrefen.coupon.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.sylera.snail.cpa.CouponActivity;
import com.sylera.snail.cpa.R;
import com.belrefen.coupon.presenter.CouponListPresenter;

/**
 * <p/>
 * 功能: 优惠券列表
 */
public class CouponListFragment extends CouponBaseFragment implements
        AdapterView.OnItemClickListener {
    private CouponListPresenter presenter;

    @Override
    public void initViews() {
        // Must run first, because it sets listView, adapter, couponType and orderId, which are
        // used below.
        super.initViews();
        if (couponType != 10) {
            listView.setOnItemClickListener(this);
            adapter.setShowCheckbox(true);
        }

        presenter = new CouponListPresenter(couponType);
        presenter.setCallback(this);
        presenter.setOrderId(orderId);
        refreshLayout.autoRefresh();
    }

    @Override
    public void release() {
        super.release();
        presenter.release();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.coupon_btn_look_failure:
                Intent intent = new Intent();
                intent.putExtra("orderId", orderId);
                // Opens another coupon screen as type 10 for the same order. There, base initViews
                // hides both buttons, and rows get neither a click listener nor a checkbox.
                intent.putExtra("couponType", 10);
                CouponActivity.launchWithIntent(activity, intent, (short) 12);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        presenter.onItemClick(adapterView, view, position);
    }

    @Override
    public void onLoadmore(RefreshLayout refreshlayout) {
        presenter.startRequest();
    }

    @Override
    public void onRefresh(RefreshLayout refreshlayout) {
        presenter.setPage(1);
        presenter.startRequest();
    }
}
