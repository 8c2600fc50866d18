package com.belrefen.coupon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.belrefen.common.util.DateUtil;
import com.belrefen.coupon.model.FriendRecord;
import com.belrefen.util.ui.view.BaseRelativeItemView;
import com.sylera.snail.cpa.R;

/**
 * <p/>
 * 功能: 我邀请的好友一行 (布局 my_benefactr_item 的根): 手机号、注册日期、是否已用于兑换
 */
public class BenefactorItemView extends BaseRelativeItemView {

    private TextView phoneView, dateView, stateView;

    public BenefactorItemView(Context context) {
        super(context);
    }

    public BenefactorItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BenefactorItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Child views are looked up once here, not on every bind.
     */
    @Override
    protected void onInitViews() {
        phoneView = (TextView) findViewById(R.id.benefactor_item_phone);
        dateView = (TextView) findViewById(R.id.benefactor_item_date);
        stateView = (TextView) findViewById(R.id.benefactor_item_state);
    }

    @Override
    protected void onBind(Object item) {
        // Any other item type is ignored, leaving the row's earlier text in place.
        if (!(item instanceof FriendRecord)) {
            return;
        }
        FriendRecord record = (FriendRecord) item;
        phoneView.setText(record.getFriendPhone());
        // Four-digit year, then two-digit month and day, separated by dots.
        dateView.setText(DateUtil.formatDate(record.getRegDate(), "yyyy.MM.dd"));
        stateView.setText(record.isUsed() ? R.string.benefactor_used : R.string.benefactor_unused);
    }

    /**
     * Holds no resources, so there is nothing to release.
     */
    @Override
    protected void onRelease() {
    }
}
