/*
 * Shows loading state and reports success or an error message for one request.
 */
package com.belrefen.coupon.callback;

public interface CouponStatusCallback {

    void showLoading();

    void hideLoading();

    void onSuccess();

    void onError(String message);
}
