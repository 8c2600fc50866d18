/*
 * Six-box entry for a friend's invitation code, applied to the order pending in
 * OrderActionManager. Tapping a box opens a custom InputKeyboard, whose onInput and onDelete
 * callbacks update both the boxes and the code string. The use button does one of three things: it
 * rejects the user's own code, sends a six-character code to CouponStatusPresenter, or, when
 * nothing was entered, clears the order's guid and closes. On success the code is written into the
 * pending order. An existing guid on the order pre-fills the boxes.
 */
package com.belrefen.coupon.fragment;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrefen.account.UserInfo;
import com.belrefen.common.base.BaseFragment;
import com.belrefen.common.util.AppInfo;
import com.belrefen.common.util.StringUtil;
import com.belrefen.coupon.callback.CouponStatusCallback;
import com.belrefen.coupon.presenter.CouponStatusPresenter;
import com.belrefen.coupon.view.InputKeyboard;
import com.belrefen.order.adapter.OrderActionManager;
import com.belrefen.order.model.OrderInfo;
import com.sylera.snail.cpa.R;

/**
 * <p/>
 * 功能:朋友码
 */
public class FriendCodeFragment extends BaseFragment implements
        View.OnClickListener, CouponStatusCallback, InputKeyboard.KeyboardListener {
    private CouponStatusPresenter presenter;
    private LinearLayout codeContainer;
    private InputKeyboard keyboard;
    /**
     * Mirrors the typed characters. It is compared with the user's own guid and must be exactly 6
     * long to be sent.
     */
    private String code = "";

    /**
     * Set when the boxes were pre-filled, so that the keyboard, when first created, starts its
     * input index after the last box.
     */
    private boolean prefilled;// 订单上一个页面到这个界面

    @Override
    public void showLoading() {
        showLoadingDialog();
    }

    @Override
    public void hideLoading() {
        hideLoadingDialog();
    }

    @Override
    public void onSuccess() {
        // The accepted code becomes the pending order's guid, so it stays on the order after this
        // screen closes.
        OrderInfo orderInfo = OrderActionManager.getInstance().pendingOrder;
        if (orderInfo != null) {
            orderInfo.setGuid(code);
        }
        if (canGoBack()) {
            finishActivity();
        }
    }

    @Override
    public void initViews() {
        super.initViews();

        // 订单数据
        OrderInfo orderInfo = OrderActionManager.getInstance().pendingOrder;

        // Without a pending order or a logged-in user, nothing is built and the screen closes.
        if (orderInfo == null || !UserInfo.getInstance().isLoggedIn()) {
            finishActivity();
        } else {
            codeContainer = (LinearLayout) rootView
                    .findViewById(R.id.input_frends_code_ll);
            // 关闭
            rootView.findViewById(R.id.op_iv_close).setOnClickListener(this);

            // TextView 集合
            TextView textView;
            for (int i = 0; i < 6; i++) {
                textView = new TextView(activity);
                textView.setBackgroundResource(R.drawable.input_frends_code_et_bg);
                // Each box is 37 density-scaled units wide, with a 5-unit gap after every box
                // except the last. At density 2.0 that gives 6 × 74 + 5 × 10 = 494 px.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        (int) (37f * AppInfo.density),
                        LinearLayout.LayoutParams.MATCH_PARENT);
                if (i != 5) {
                    layoutParams.rightMargin = (int) (5f * AppInfo.density);
                } else {
                    layoutParams.rightMargin = 0;
                }
                textView.setLayoutParams(layoutParams);
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(getResources().getColor(R.color.gen_txt_title));
                textView.setTextSize(10f * AppInfo.density);
                textView.getPaint().setFakeBoldText(true);// 字体加粗
                textView.setOnClickListener(this);
                codeContainer.addView(textView);
            }

            // 使用
            ((TextView) rootView.findViewById(R.id.btn_use_frends_code))
                    .setOnClickListener(this);
            presenter = new CouponStatusPresenter();
            presenter.setCallback(this);

            // 由订单上一个页面跳过来的
            if (!StringUtil.isEmpty(orderInfo.getGuid())) {
                code = orderInfo.getGuid();
                // Only guids of at least six characters fill the boxes, one character per box,
                // which keeps substring(i, i + 1) in range for all six. Shorter guids still become
                // the code but show nothing.
                if (codeContainer != null
                        && orderInfo.getGuid().length() > 5) {
                    prefilled = true;
                    for (int i = 0; i < codeContainer.getChildCount(); ++i) {
                        TextView tx = (TextView) codeContainer.getChildAt(i);
                        if (tx != null) {
                            tx.setText(orderInfo.getGuid().substring(i, i + 1));
                        }

                    }// end for
                }// end if
            }
        }
    }

    @Override
    public void onInput(int index, String ch) {
        // Appends rather than inserts, so the code follows the keyboard's order of input.
        TextView tx = (TextView) codeContainer.getChildAt(index);
        tx.setText(ch);
        code += ch;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.input_frends_code_fm;
    }

    @Override
    public void onError(String text) {
        showToast(text);
        clearInputBoxes();
    }

    @Override
    public void onDelete(int index) {
        ((TextView) codeContainer.getChildAt(index)).setText("");
        String tempCode = "";
        // Keeps only characters before index, and never the last one; for example, code "ABC" with
        // index 2 yields "AB".
        for (int i = 0; i < (code.length() - 1); ++i) {
            if (i < index) {
                tempCode += code.charAt(i);
            }
        }// end for
        code = tempCode;
    }

    @Override
    public boolean canGoBack() {
        boolean result = true;
        // An open keyboard absorbs the back action and returns false, so callers do not finish.
        // Only the next back releases the presenter.
        if (keyboard != null && keyboard.isShowing()) {
            keyboard.dismiss();
            result = false;
        } else {
            if (presenter != null) {
                presenter.release();
                presenter = null;
            }
            result = super.canGoBack();
        }
        return result;
    }

    @Override
    public void onClear() {
        keyboard.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_use_frends_code:
                String ownCode = UserInfo.getInstance().getUserGuid();
                // This check comes before the length check, so the user's own guid is rejected
                // even when it is six characters long.
                if (!StringUtil.isEmpty(ownCode) && ownCode.equals(code)) {
                    if (keyboard != null && keyboard.isShowing()) {
                        keyboard.dismiss();
                    }
                    showToast(R.string.coupon_hint_not_use_own_guid_code);
                    clearInputBoxes();
                } else if (!StringUtil.isEmpty(code) && code.length() == 6) {
                    // 发送请求
                    if (keyboard != null && keyboard.isShowing()) {
                        keyboard.dismiss();
                    }

                    presenter.setCode(code);
                    presenter.startRequest();
                } else if (StringUtil.isEmpty(code)) {// 未使用
                    OrderInfo orderInfo = OrderActionManager.getInstance().pendingOrder;
                    if (orderInfo != null) {
                        orderInfo.setGuid("");
                    }
                    if (keyboard != null && keyboard.isShowing()) {
                        keyboard.dismiss();
                    }

                    if (canGoBack()) {
                        finishActivity();
                    }
                } else {
                    showToast(R.string.coupon_hint_guid_not_conform);
                }
                break;
            case R.id.op_iv_close:
                if (canGoBack()) {
                    finishActivity();
                }
                break;
            default:
                // Any other clicked view, in practice one of the six boxes, opens the keyboard. It
                // is created once and reused afterwards.
                if (keyboard == null) {
                    keyboard = new InputKeyboard(activity);
                    keyboard.show();
                    keyboard.setListener(this);
                    if (prefilled) {// 由订单上一个页面跳过来的
                        prefilled = false;
                        // Index 6 lies past the last box of a pre-filled code. The flag is cleared
                        // so later openings keep the keyboard's own index.
                        keyboard.setInputIndex(6);
                    }
                } else {
                    if (!keyboard.isShowing()) {
                        keyboard.show();
                    }
                }
                break;
        }
    }

    private void clearInputBoxes() {
        // Deferred by 500 ms. Then all boxes, the keyboard index and the code are reset together
        // so they stay in step.
        codeContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < codeContainer.getChildCount(); ++i) {
                    TextView tx = (TextView) codeContainer.getChildAt(i);
                    tx.setText("");
                }// end for
                if (keyboard != null) {
                    keyboard.setInputIndex(0);
                }
                code = "";
            }
        }, 500);
    }
}
