/*
 * Sends a CouponStatusRequest (command 57) for the code set beforehand and reports success or the
 * error message to a CouponStatusCallback. setCallback and setCode come first. startRequest does
 * nothing for an empty code; otherwise it shows loading and starts the request. release clears the
 * callback before cancelling, so a result that arrives afterwards is ignored.
 */
package com.belrefen.coupon.presenter;

import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.StringUtil;
import com.belrefen.coupon.callback.CouponStatusCallback;
import com.belrefen.coupon.request.CouponStatusRequest;
import com.belrefen.util.http.ResponseCallback;

public class CouponStatusPresenter implements ResponseCallback {

    private CouponStatusRequest task;
    private CouponStatusCallback callback;
    private String code;

    public void startRequest() {
        // An empty code skips both the loading indicator and the request, so no hideLoading call
        // will follow.
        if (!StringUtil.isEmpty(code)) {
            callback.showLoading();
            task = new CouponStatusRequest(this, (short) 57, code);
            task.start();
        }
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCallback(CouponStatusCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onRequestDone(short cmdStatus) {
        if (callback != null) {
            short cmdId = JsonApiRequest.getCode(cmdStatus);
            short errorType = JsonApiRequest.getErrorType(cmdStatus);
            switch (cmdId) {
                case 57:
                    // Loading is hidden before the outcome is reported, for both success and
                    // error.
                    callback.hideLoading();
                    if (task != null) {
                        switch (errorType) {
                            case 0:
                                callback.onSuccess();
                                break;
                            default:
                                callback.onError(task.message);
                                break;

                        }
                    }
                    break;
            }
        }
    }

    public void release() {
        callback = null;
        StringUtil.cancelTasks(task);
    }
}
