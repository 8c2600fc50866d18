package com.belrefen.coupon.callback;

public interface BenefactorCallback {

    void onNetworkError();

    void onSuccess(short cmdId, Object... arrayList);

    void onFailure(short cmdId, String message);
}
