package com.belrefen.coupon.callback;

public interface CouponOperationCallback {
    void showLoading3();

    void hideLoading3();

    void onComplete();

    void onError(String message);
}
