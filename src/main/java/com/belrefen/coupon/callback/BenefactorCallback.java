/*
 * Receives benefactor request results, keyed by the command id that finished.
 */
package com.belrefen.coupon.callback;

public interface BenefactorCallback {

    void onLoginExpired();

    void onSuccess(short cmdId, Object... values);

    void onFailure(short cmdId, String message);
}
