/*
 * Shows one coupon row. onFinishInflate binds the child views from the layout, and setCoupon fills
 * them from a CouponInfo. Whether the checkbox appears depends on a flag that must be set before
 * setCoupon.
 */
package com.belrefen.coupon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrefen.coupon.model.CouponInfo;
import com.sylera.snail.cpa.R;

/**
 * <p/>
 * 功能: 优惠券列表的一行 (布局 coupon_item_coupon 的根)
 * 显示面额、名称、券码、有效期; 状态 1:已使用, 2:已过期; 选择订单优惠券时显示勾选框
 */
public class CouponItemView extends RelativeLayout {

    private TextView moneyView, nameView, codeView, dateView, statusView;
    private ImageView checkView;
    private boolean showCheckbox;

    public CouponItemView(Context context) {
        super(context);
    }

    public CouponItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CouponItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The child views are found only after inflation; calling setCoupon on an instance built
     * without that layout would dereference null views.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        moneyView = (TextView) findViewById(R.id.coupon_item_money);
        nameView = (TextView) findViewById(R.id.coupon_item_name);
        codeView = (TextView) findViewById(R.id.coupon_item_code);
        dateView = (TextView) findViewById(R.id.coupon_item_date);
        statusView = (TextView) findViewById(R.id.coupon_item_status);
        checkView = (ImageView) findViewById(R.id.coupon_item_check);
    }

    /**
     * Takes effect only at the next setCoupon call, since the flag is read nowhere else.
     */
    public void setShowCheckbox(boolean showCheckbox) {
        this.showCheckbox = showCheckbox;
    }

    /**
     * Only forwards to setCoupon; the position argument is not used.
     */
    public void setData(CouponInfo info, int position) {
        setCoupon(info);
    }

    public void setCoupon(CouponInfo info) {
        if (info == null) {
            return;
        }
        moneyView.setText(formatMoney(info.getMoney()));
        nameView.setText(info.getBatchName());
        codeView.setText(getResources().getString(R.string.coupon_item_code, info.getCode()));
        dateView.setText(getResources().getString(R.string.coupon_item_date, info.getDateRange()));
        // Status 1 shows used and 2 shows expired; any other value hides the label, so a reused
        // row never keeps an old status.
        switch (info.getStatus()) {
            case 1:
                statusView.setVisibility(View.VISIBLE);
                statusView.setText(R.string.coupon_status_used);
                break;
            case 2:
                statusView.setVisibility(View.VISIBLE);
                statusView.setText(R.string.coupon_status_expired);
                break;
            default:
                statusView.setVisibility(View.GONE);
                break;
        }
        if (showCheckbox) {
            checkView.setVisibility(View.VISIBLE);
            // The icon follows info.isChecked, so after the checked state changes setCoupon must
            // run again to update it.
            checkView.setImageResource(info.isChecked()
                    ? R.drawable.payment_checked_icon : R.drawable.payment_uncheck_icon);
        } else {
            checkView.setVisibility(View.GONE);
        }
    }

    /**
     * Whole amounts lose the decimal part: 20.0 shows as ￥20 and 19.5 as ￥19.5.
     */
    private static String formatMoney(double money) {
        if (money == (long) money) {
            return "￥" + (long) money;
        }
        return "￥" + money;
    }
}
