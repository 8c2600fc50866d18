/*
 * Screen where the user types a coupon code to redeem. The trimmed code goes to a lazily built
 * CouponActionPresenter, which reports back through showLoading, hideLoading, onError and
 * onComplete. On completion it writes throttle key 9, which CouponBaseFragment checks in onResume
 * to decide whether to auto-refresh, then releases the presenter and closes.
 */
package com.belrefen.coupon.fragment;

import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import com.belrefen.common.base.TitleBarFragment;
import com.belrefen.common.util.StringUtil;
import com.belrefen.coupon.callback.CouponOperationCallback;
import com.belrefen.coupon.presenter.CouponActionPresenter;
import com.belrefen.util.CheckThrottle;
import com.sylera.snail.cpa.R;

/**
 * <p/>
 * 功能:优惠券兑换
 */
public class CouponExchangeFragment extends TitleBarFragment implements
        CouponOperationCallback {

    private EditText codeEdit;
    private CouponActionPresenter presenter;

    @Override
    public void showLoading() {
        showLoadingDialog();
    }

    @Override
    public void hideLoading() {
        hideLoadingDialog();
    }

    @Override
    public void onComplete() {
        // This is the same key CouponBaseFragment stamps and checks, so the coupon list may reload
        // when it is shown again.
        CheckThrottle.getInstance().setLastCheckTime(
                9, false);
        if (presenter != null) {
            presenter.release();
        }
        finishActivity();
    }

    @Override
    public void initViews() {
        super.initViews();
        setTitle(R.string.coupon_exchange);
        createBackButton();
        contentView.findViewById(R.id.coupon_btn_exchange).setOnClickListener(
                this);
        codeEdit = (EditText) contentView.findViewById(R.id.coupon_et_code);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.coupon_fm_exchange;
    }

    @Override
    public boolean canGoBack() {
        // The title back button is routed through here too, so the presenter is released on that
        // path as well.
        if (presenter != null) {
            presenter.release();
        }
        return super.canGoBack();
    }

    @Override
    public void onError(final String text) {
        showToast(text);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gen_btn_topleft:
                if (canGoBack()) {
                    finishActivity();
                }
                break;
            case R.id.coupon_btn_exchange:
                if (codeEdit == null) {
                    finishActivity();
                } else {
                    Editable editable = codeEdit.getText();
                    if (editable == null) {
                        showToast(R.string.coupon_hint_code_empty);
                    } else {
                        // Surrounding spaces are dropped, so "  AB12 " is sent as "AB12", and
                        // all-blank input shows the empty-code hint.
                        String code = editable.toString().trim();
                        if (StringUtil.isEmpty(code)) {
                            showToast(R.string.coupon_hint_code_empty);
                        } else {
                            // One presenter is reused across taps. Its callback and code are set
                            // again each time before it starts.
                            if (presenter == null) {
                                presenter = new CouponActionPresenter();
                            }
                            presenter.setCallback(this);
                            presenter.setCode(code);
                            presenter.startAction();
                        }
                    }
                }
                break;
            default:

                break;
        }
    }
}
