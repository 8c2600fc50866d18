/*
 * Runs the payment screen for the order held in OrderActionManager's shared pendingOrder: it shows
 * the course and prices, lets the user pick Alipay or WeChat (free courses are forced onto the
 * "free" channel), and allows either coupons or a friend code, but not both. Tapping pay requires
 * the agreement toggle and starts a SubmitOrderTask. Its result arrives in onRequestDone, which
 * hands the order to AlipayTask or WeChatPay, and their outcome comes back through the payment
 * callbacks. On success it records analytics, clears throttle times, launches OrderActivity and
 * closes. Coupon totals are fetched at start, and the pay price is recomputed in onResume with
 * BigDecimal-based arithmetic.
 */
package com.belrefen.order.page;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrefen.account.UserInfo;
import com.belrefen.common.base.ConfirmDialogFragment;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.base.TitleBarFragment;
import com.belrefen.common.util.AnalyticsUtil;
import com.belrefen.common.util.StringUtil;
import com.belrefen.coupon.callback.CouponPriceCallback;
import com.belrefen.coupon.presenter.CouponPricePresenter;
import com.belrefen.course.manager.CourseSelector;
import com.belrefen.home.entity.CourseInfo;
import com.belrefen.order.adapter.OrderActionManager;
import com.belrefen.order.model.OrderInfo;
import com.belrefen.order.task.SubmitOrderTask;
import com.belrefen.pay.alipay.AlipayTask;
import com.belrefen.pay.alipay.PayTaskCallbacks.PayTaskListener;
import com.belrefen.pay.wechat.WeChatPay;
import com.belrefen.pay.wechat.WeChatPay.PayCallback;
import com.belrefen.util.CheckThrottle;
import com.belrefen.util.http.ResponseCallback;
import com.sylera.snail.cpa.AccountActivity;
import com.sylera.snail.cpa.CouponActivity;
import com.sylera.snail.cpa.CustomDialogActivity;
import com.sylera.snail.cpa.OrderActivity;
import com.sylera.snail.cpa.R;

import java.math.BigDecimal;
import java.util.Map;

public class PaymentFragment extends TitleBarFragment implements CouponPriceCallback, PayTaskListener, PayCallback, ResponseCallback {

    private ImageView ivAlipayCheck, ivWechatCheck;
    private TextView tvOpenPrice, tvFriendsGuidCode, tvUserGuid;
    private TextView tvCouponPrice;
    /**
     * Pre-discount price, fixed in initViews as pay price plus offset price, so coupon
     * recalculation in onResume always subtracts from the same base rather than from an already
     * reduced pay price.
     */
    private double totalPrice;
    /**
     * payType is 1 for Alipay (the default), 2 for WeChat and 4 for a free course; it selects the
     * channel string sent with the order.
     */
    private int payType, couponCount;

    private CouponPricePresenter couponPresenter;
    /**
     * Kept so a repeated tap on pay can cancel the earlier submission, and so onRequestDone can
     * read its message.
     */
    private SubmitOrderTask submitTask;
    private ImageView ivAgreementCheck;
    /**
     * Starts false, so the user must tap the agreement checkbox at least once before the pay
     * button does anything.
     */
    private boolean agreed;
    private OrderInfo order;
    /**
     * Set only when the coupon picker is opened, so onResume recomputes the price only after a
     * visit to that screen.
     */
    private boolean couponUsed = false;

    @Override
    public void onSuccess() {
        AnalyticsUtil.recordSimpleEvent(activity, "BuyCourse");
        AnalyticsUtil.recordEventValue(activity, "CourseIncome", (int) (order.getPayPrice() * 100));
        resetPayState();
        finishActivity();
    }

    /**
     * Clears several CheckThrottle timestamps and then opens OrderActivity, so the screens that
     * depend on those timestamps are not held back after a purchase.
     */
    private void resetPayState() {
        CheckThrottle.getInstance().setLastCheckTime(0, false);
        CheckThrottle.getInstance().setLastCheckTime(2, false);
        CheckThrottle.getInstance().setLastCheckTime(3, false);
        CheckThrottle.getInstance().setLastCheckTime(1, false);
        CheckThrottle.getInstance().setLastCheckTime(8, false);
        OrderActivity.launch(activity, (short) 7);
        finishActivity();
    }

    @Override
    public void onCancel() {
        showToast(com.belrefen.pay.R.string.pay_cancel_pay);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.payment_fm;
    }

    @Override
    public void initViews() {
        super.initViews();
        order = OrderActionManager.getInstance().pendingOrder;
        if (order == null) {
            finishActivity();
            return;
        }

        setTitle(R.string.pay_tv);
        createBackButton();

        // 课程信息
        TextView tvCourseTitle = (TextView) contentView.findViewById(R.id.payment_fm_title);
        TextView tvCourseDate = (TextView) contentView.findViewById(R.id.payment_fm_open_dates);
        TextView tvCourseNum = (TextView) contentView.findViewById(R.id.payment_fm_open_time_num);
        tvOpenPrice = (TextView) contentView.findViewById(R.id.payment_fm_open_price);

        // 套餐总价
        TextView tvTotalPrice = (TextView) contentView.findViewById(R.id.payment_fm_total);

        // 支付方式
        RelativeLayout rlAlipay = (RelativeLayout) contentView.findViewById(R.id.payment_fm_zfb_rl);
        RelativeLayout rlWechat = (RelativeLayout) contentView.findViewById(R.id.payment_fm_wx_rl);
        ivAlipayCheck = (ImageView) contentView.findViewById(R.id.payment_fm_zfb_img);
        ivWechatCheck = (ImageView) contentView.findViewById(R.id.payment_fm_wx_img);

        // 立即支付按钮
        TextView tvPay = (TextView) contentView.findViewById(R.id.confirm_payment_btn);

        TextView tvAgreement = (TextView) contentView.findViewById(R.id.pay_agreement);
        ivAgreementCheck = (ImageView) contentView.findViewById(R.id.pay_agreement_cb);

        rlAlipay.setOnClickListener(this);
        rlWechat.setOnClickListener(this);

        CourseInfo info = order.getCourseInfo();
        if (info != null) {
            tvCourseTitle.setText(info.getName());
            tvCourseDate.setText(info.getDateRange());
            tvCourseNum.setText(String.format(getString(R.string.course_part_num), info.getPartNum()));
        }

        // A double concatenated with "" prints with a decimal point, e.g. 75 becomes "75.0".
        tvOpenPrice.setText(String.format(getString(R.string.order_real_price), order.getPayPrice() + ""));
        tvTotalPrice.setText(String.format(getString(R.string.order_total_price), order.getPrice() + ""));

        // With a pay price of 80 and an offset of 20, totalPrice is 100. That is the amount
        // coupons are later taken from.
        totalPrice = add(order.getPayPrice(), order.getOffsetPrice());

        // The order's saved pay type decides the initial selection: 2 checks WeChat, and any other
        // value falls back to Alipay.
        payType = 1;
        if (order.getPayType() == 2) {
            ivAlipayCheck.setImageResource(R.drawable.payment_uncheck_icon);
            ivWechatCheck.setImageResource(R.drawable.payment_checked_icon);
            payType = 2;
        } else {
            ivAlipayCheck.setImageResource(R.drawable.payment_checked_icon);
            ivWechatCheck.setImageResource(R.drawable.payment_uncheck_icon);
        }

        // Runs after the selection above, so a free course overrides it. Both rows become
        // unclickable, both icons show unselected, and payType 4 also blocks the coupon and
        // friend-code rows.
        if (info != null && info.isFree()) {
            rlAlipay.setClickable(false);
            rlWechat.setClickable(false);
            ivAlipayCheck.setImageResource(R.drawable.pay_type_un_select_icon);
            ivWechatCheck.setImageResource(R.drawable.pay_type_un_select_icon);
            payType = 4;
        }

        tvPay.setOnClickListener(this);

        tvAgreement.setOnClickListener(this);
        ivAgreementCheck.setOnClickListener(this);
        contentView.findViewById(R.id.use_coupon_rl).setOnClickListener(this);
        contentView.findViewById(R.id.frends_code_rl).setOnClickListener(this);
        tvFriendsGuidCode = (TextView) contentView.findViewById(R.id.pay_tv_friends_guid_code);
        tvUserGuid = (TextView) contentView.findViewById(R.id.order_tv_user_guid);

        tvCouponPrice = (TextView) contentView.findViewById(R.id.coupon_count_price);

        // An existing offset is shown until the coupon presenter's result arrives, e.g. "-￥20.0".
        if (order.getOffsetPrice() > 0) {
            tvCouponPrice.setText("-￥" + order.getOffsetPrice());
        }
        couponPresenter = new CouponPricePresenter(this);
        // Starts the coupon price request for this order code; the answer comes back in
        // onPricesLoaded.
        couponPresenter.startRequest(order.getOrderCode());
    }

    @Override
    public void onPricesLoaded(int couponCount, Map<Long, Double> coupons) {
        if (coupons == null && activity != null) {
            if (couponCount > 0) {
                tvCouponPrice.setText(String.format(getString(R.string.order_coupon_count), couponCount));
            } else {
                tvCouponPrice.setText(R.string.order_no_coupon_use);
            }
        }
        this.couponCount = couponCount;
        if (order != null) {
            order.setCoupons(coupons);
        }
    }

    @Override
    public void onRequestDone(short request) {
        // The request value packs a code and an error type, which JsonApiRequest splits apart.
        // Code 2595 matches the code given to SubmitOrderTask in onClick.
        short code = JsonApiRequest.getCode(request);
        short errorType = JsonApiRequest.getErrorType(request);
        switch (code) {
            case 2595:
                // Pairs with the showLoadingDialog call made before the submit task started.
                hideLoadingDialog();
                if (null != submitTask) {
                    switch (errorType) {
                        case 0:
                            String url = order.getUrl();
                            // For Alipay the order must carry a URL, and for WeChat it must carry
                            // order info. If the needed string is empty, or payType is 4, neither
                            // branch runs and the screen just stays open.
                            if (payType == 1 && !StringUtil.isEmpty(url)) {
                                AlipayTask alipayTask = new AlipayTask(activity);
                                alipayTask.pay(url, this);
                            } else if (payType == 2 && !StringUtil.isEmpty(order.getOrderInfo())) {
                                WeChatPay.init(activity);
                                WeChatPay.getInstance().pay(this, order.getOrderInfo());
                            }
                            break;
                        case 24576:
                            showToast(submitTask.message);
                            // Shows the task message and then runs the same reset-and-navigate
                            // path used after a successful payment.
                            resetPayState();
                            return;
                        case 20480:
                            // Opens the course through CourseSelector, then falls through into
                            // default so the task message is shown as well.
                            CourseInfo info = order.getCourseInfo();
                            CourseSelector.getInstance().openCourse(info, activity);
                        default:
                            showToast(submitTask.message);
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    public void onVisible(boolean hiddenChanged) {
    }

    @Override
    public boolean canGoBack() {
        // Always returns false and asks for confirmation instead. Leaving happens only when the
        // dialog's confirm clears the order and closes the screen.
        new ConfirmDialogFragment(getString(R.string.order_hint_pay), R.layout.order_hint_pay)
                .setCancelOnTouchOutside(false)
                .setListener(new ConfirmDialogFragment.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        release();
                        finishActivity();
                    }

                    @Override
                    public void onCancel() {
                    }
                })
                .show(getFragmentManager());
        return false;
    }

    @Override
    public void release() {
        super.release();
        couponPresenter.release();
        OrderActionManager.getInstance().pendingOrder = null;
        order = null;
        couponUsed = false;
    }

    @Override
    public void onLoginExpired() {
        UserInfo.getInstance().reset(getContext());
        AccountActivity.launch(activity, (short) 1);
    }

    @Override
    public void onPayResult(int result) {
        hideLoadingDialog();
        switch (result) {
            case 0:
                AnalyticsUtil.recordSimpleEvent(activity, "BuyCourse");
                AnalyticsUtil.recordEventValue(activity, "CourseIncome", (int) (order.getPayPrice() * 100));
                resetPayState();
                finishActivity();
                break;
            case 1:
                if (isAdded()) {
                    showToast(getString(R.string.pay_submit));
                }
                break;
            case 2:
                if (isAdded()) {
                    showToast(getString(R.string.pay_fail));
                }
                break;
        }

    }

    @Override
    public void onFailure(int ret) {
        switch (ret) {
            case 1:
                showToast(getString(com.belrefen.pay.R.string.pay_hint_wx_out));
                break;
            case 3:
                showToast(getString(R.string.pay_fail));
                break;
            case 2://参数非法
                showToast(getString(com.belrefen.pay.R.string.pay_hint_param_err));
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Coupons are refused for free courses and when a friend code is already on the order.
            // Otherwise couponUsed is set before the picker opens, so onResume recalculates on
            // return.
            case R.id.use_coupon_rl:
                if (order == null) {
                    finishActivity();
                    return;
                }
                if (payType == 4) {
                    showToast(R.string.order_hint_zero_course_not_use_guid_coupon);
                    return;
                }
                if (!StringUtil.isEmpty(order.getGuid())) {
                    new ConfirmDialogFragment(getString(R.string.coupon_hint_guid_coupon_not_together_use), R.layout.gen_dialog_hint)
                            .setCancelOnTouchOutside(false)
                            .show(getFragmentManager());
                    return;
                }
                couponUsed = true;
                Intent intent = new Intent();
                intent.putExtra("orderId", order.getOrderCode());
                CouponActivity.launchWithIntent(activity, intent, (short) 12);
                break;
            case R.id.frends_code_rl:
                if (order == null) {
                    finishActivity();
                    return;
                }
                if (payType == 4) {
                    showToast(R.string.order_hint_zero_course_not_use_guid_coupon);
                    return;
                }
                // This is the mirror rule: a friend code cannot be entered while the order holds
                // any coupon.
                if (order.getCoupons() != null && order.getCoupons().size() >= 1) {
                    new ConfirmDialogFragment(getString(R.string.coupon_hint_guid_coupon_not_together_use), R.layout.gen_dialog_hint)
                            .setCancelOnTouchOutside(false)
                            .show(getFragmentManager());
                    return;
                }
                CustomDialogActivity.launch(activity, (short) 24);
                break;
            case R.id.payment_fm_zfb_rl: //支付宝支付
                // Switches only from WeChat to Alipay. Taps while already on Alipay, or on a free
                // course with payType 4, change nothing. The WeChat case below works the same way
                // in reverse.
                if (payType == 2) {
                    payType = 1;
                    ivAlipayCheck.setImageResource(R.drawable.payment_checked_icon);
                    ivWechatCheck.setImageResource(R.drawable.payment_uncheck_icon);
                }
                break;
            case R.id.payment_fm_wx_rl: //微信支付
                if (payType == 1) {
                    payType = 2;
                    ivAlipayCheck.setImageResource(R.drawable.payment_uncheck_icon);
                    ivWechatCheck.setImageResource(R.drawable.payment_checked_icon);
                }
                break;
            case R.id.confirm_payment_btn: //提交订单
                if (order == null) {
                    return;
                }

                if (!agreed) {
                    showToast(R.string.read_pay_agreement);
                    return;
                }
                // Cancels any earlier submission so that two tasks never report to onRequestDone
                // for the same tap sequence.
                if (null != submitTask) {
                    submitTask.cancel();
                }
                showLoadingDialog();
                // Maps payType to the channel string: 2 gives "wx", 4 gives "free", and anything
                // else gives "ali".
                String channel = "ali";
                if (payType == 2) {
                    channel = "wx";
                } else if (payType == 4) {        //0元课程
                    channel = "free";
                }
                submitTask = new SubmitOrderTask(this, order, channel, (short) 2595);
                submitTask.start();
                break;
            case R.id.pay_agreement: //购买协议
                AccountActivity.launch(activity, (short) 20);
                break;
            case R.id.pay_agreement_cb: //是否同意购买协议
                agreed = !agreed;
                ivAgreementCheck.setImageResource(agreed
                        ? R.drawable.payment_agreed_agreement_icon : R.drawable.payment_unagreed_agreement_icon);
                break;
            case R.id.gen_btn_topleft:
                // canGoBack never returns true, so this branch only shows the confirm dialog.
                if (canGoBack()) {
                    finishActivity();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Goes through Double.toString before BigDecimal so that sums of decimal prices stay exact,
     * e.g. 0.1 + 0.2 gives 0.3 rather than 0.30000000000000004.
     */
    private double add(double d1, double d2) {
        BigDecimal bd1 = new BigDecimal(Double.toString(d1));
        BigDecimal bd2 = new BigDecimal(Double.toString(d2));
        return bd1.add(bd2).doubleValue();
    }

    /**
     * Uses the same string-based conversion as add. For example, 100.0 minus 25.5 gives 74.5.
     */
    public static double subtract(double d1, double d2) {
        BigDecimal bd1 = new BigDecimal(Double.toString(d1));
        BigDecimal bd2 = new BigDecimal(Double.toString(d2));
        return bd1.subtract(bd2).doubleValue();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (order == null) {
            finishActivity();
            return;
        }
        // A non-empty guid on the order is shown with a checked icon; otherwise the placeholder
        // text and an unchecked icon are shown.
        if (!StringUtil.isEmpty(order.getGuid())) {
            tvUserGuid.setText(order.getGuid());
            setDrawableLeft(tvFriendsGuidCode, R.drawable.payment_checked_icon);
        } else {
            tvUserGuid.setText(R.string.order_user_guid);
            setDrawableLeft(tvFriendsGuidCode, R.drawable.payment_uncheck_icon);
        }
        if (couponUsed) {
            Map<Long, Double> couponMap = order.getCoupons();
            if (couponMap != null) {
                // Sums every coupon value in the map, e.g. 15 and 10 give 25. An empty map, or one
                // whose values are all zero, gives 0 and shows the no-coupon text.
                double couponPrice = 0.00;
                for (Map.Entry<Long, Double> coupon : couponMap.entrySet()) {
                    couponPrice = add(couponPrice, coupon.getValue());
                }
                tvCouponPrice.setText("-￥" + couponPrice);
                if (couponPrice == 0) {
                    tvCouponPrice.setText(R.string.order_no_coupon_use);
                }
                // The result is floored at zero, e.g. a total of 100 with coupons of 120 gives
                // -20, which becomes 0. The result is written back to the order, so the next
                // submission sends the reduced price.
                double payPrice = subtract(totalPrice, couponPrice);
                if (payPrice < 0.00) {
                    payPrice = 0;
                }
                order.setPayPrice(payPrice);
                tvOpenPrice.setText(String.format(getString(R.string.order_real_price), order.getPayPrice() + ""));
            }
        }
    }

    private void setDrawableLeft(TextView view, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(getContext(),drawableId);
        // setCompoundDrawables draws with the bounds already set on the drawable, so the bounds
        // must be given the drawable's own minimum size first.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        view.setCompoundDrawables(drawable, null, null, null);
    }
}
