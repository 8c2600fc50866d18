/*
 * Requests coupon prices for an order with command 45 and hands the coupon count and price map to
 * a CouponPriceCallback. Only error types 0 and 8192 reach the callback; any other error type
 * produces no call. Once release has cleared the callback, results are ignored.
 */
package com.belrefen.coupon.presenter;

import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.StringUtil;
import com.belrefen.coupon.callback.CouponPriceCallback;
import com.belrefen.coupon.request.CouponPriceRequest;
import com.belrefen.util.http.ResponseCallback;

public class CouponPricePresenter implements ResponseCallback {

    private CouponPriceRequest task;
    private CouponPriceCallback callback;

    public CouponPricePresenter(CouponPriceCallback callback) {
        this.callback = callback;
    }

    public void release() {
        StringUtil.cancelTasks(task);
        callback = null;
    }

    public void startRequest(String orderId) {
        // Each call replaces task, and onRequestDone reads the count and prices from the latest
        // one.
        task = new CouponPriceRequest(this, (short) 45);
        task.setOrderId(orderId);
        task.start();
    }

    @Override
    public void onRequestDone(short cmdStatus) {
        if (callback != null) {
            short cmdId = JsonApiRequest.getCode(cmdStatus);
            short errorType = JsonApiRequest.getErrorType(cmdStatus);
            switch (cmdId) {
                case 45:
                    if (task != null) {
                        switch (errorType) {
                            case 0:
                                callback.onPricesLoaded(task.getCouponCount(), task.getPrices());
                                break;
                            case 8192:
                                callback.onLoginExpired();
                                break;
                            default:
                                break;
                        }
                    }
                    break;
            }
        }
    }
}
