/*
 * Sends a coupon add request (command 87) for the code set beforehand and reports to a
 * CouponOperationCallback. setCallback and setCode must come before startAction, which cancels any
 * earlier request, starts a new one and shows loading. release cancels the request and clears the
 * callback, so results that arrive later are ignored.
 */
package com.belrefen.coupon.presenter;

import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.StringUtil;
import com.belrefen.coupon.callback.CouponOperationCallback;
import com.belrefen.coupon.request.CouponAddRequest;
import com.belrefen.util.http.ResponseCallback;

public class CouponActionPresenter implements ResponseCallback {

    private CouponAddRequest task;
    private CouponOperationCallback callback;

    private String code;

    public void startAction() {
        if (task != null) {
            task.cancel();
        }
        task = new CouponAddRequest(this, (short) 87, code);
        task.start();
        // Loading is shown after start, so callback must be set before this call.
        callback.showLoading();
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCallback(CouponOperationCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onRequestDone(short cmdStatus) {
        short cmdId = JsonApiRequest.getCode(cmdStatus);
        short errorType = JsonApiRequest.getErrorType(cmdStatus);
        switch (cmdId) {
            case 87:
                if (callback != null) {
                    callback.hideLoading();
                    if (task != null) {
                        switch (errorType) {
                            // On success the request message is still passed through onError, then
                            // onComplete follows; on failure only the message is reported.
                            case 0:
                                callback.onError(task.message);
                                callback.onComplete();
                                break;
                            default:
                                callback.onError(task.message);
                                break;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    public void release() {
        StringUtil.cancelTasks(task);
        callback = null;
    }
}
