/*
 * Reports loading state and the outcome of one coupon operation.
 */
package com.belrefen.coupon.callback;

public interface CouponOperationCallback {
    void showLoading();

    void hideLoading();

    void onComplete();

    void onError(String message);
}
