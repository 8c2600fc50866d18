/*
 * Binds CouponInfo rows from the inherited items list into a single coupon row layout, and lets
 * the owning fragment switch a checkbox on for every row.
 */
package com.belrefen.coupon.adapter;

import android.view.View;

import com.belrefen.common.adapter.BaseListAdapter;
import com.belrefen.coupon.model.CouponInfo;
import com.belrefen.coupon.view.CouponItemView;
import com.sylera.snail.cpa.R;

/**
 * <p/>
 * 功能:优惠券列表
 */
public class CouponAdapter extends BaseListAdapter<CouponInfo> {
    /**
     * Read on each bind. The setter does not trigger a rebind, so rows already on screen keep the
     * old value until they are bound again.
     */
    private boolean showCheckbox;

    @Override
    protected int getLayoutId(int position) {
        return R.layout.coupon_item_coupon;
    }

    @Override
    protected void bindView(View convertView, int position) {
        // Views of any other type are skipped. For a coupon row, the checkbox flag is applied
        // before setData.
        if (convertView != null && convertView instanceof CouponItemView) {
            final CouponItemView itemView = (CouponItemView) convertView;
            itemView.setShowCheckbox(showCheckbox);
            itemView.setData(items.get(position), position);
        }
    }

    public void setShowCheckbox(boolean showCheckbox) {
        this.showCheckbox = showCheckbox;
    }
}
