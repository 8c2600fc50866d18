/*
 * Loads paged coupon lists of one type with command 787 and turns each result into
 * CouponListCallback calls. startRequest fetches the current page, and onRequestDone advances page
 * after each non-null list, so repeated calls move forward until setPage(1) restarts. A page 1
 * result clears the existing items before loading. A null list or error type 12288 means empty on
 * page 1 but an error on later pages. setCallback must come first, because the result handler
 * calls the callback without a null check.
 */
package com.belrefen.coupon.presenter;

import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.coupon.callback.CouponListCallback;
import com.belrefen.coupon.request.CouponPageRequest;
import com.belrefen.util.http.ResponseCallback;

public class CouponPagePresenter implements ResponseCallback {
    private CouponPageRequest task;
    private int page = 1;
    private int type;
    private CouponListCallback callback;

    public CouponPagePresenter(int type) {
        this.type = type;
    }

    public void startRequest() {
        // Each call replaces task, and onRequestDone reads the coupons and message from the latest
        // one.
        task = new CouponPageRequest(this, (short) 787, type, page);
        task.start();
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setCallback(CouponListCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onRequestDone(short cmdStatus) {
        short cmdId = JsonApiRequest.getCode(cmdStatus);
        short errorType = JsonApiRequest.getErrorType(cmdStatus);
        switch (cmdId) {
            case (short) 787:
                callback.hideLoading();
                if (task != null) {
                    switch (errorType) {
                        case 0:
                            if (task.getCoupons() != null) {
                                // For example, after a refresh page is 1: a non-null result clears
                                // the items, loads the coupons and leaves page at 2 for the next
                                // load-more.
                                if (page == 1) {
                                    callback.clearItems();
                                }
                                page++;
                                callback.onLoaded(task.getCoupons());
                            } else {
                                // With no list, only page 1 counts as empty; on a later page the
                                // request message is reported instead.
                                if (page == 1) {
                                    callback.onEmpty();
                                } else {
                                    callback.onError(task.message);
                                }
                            }
                            break;
                        // Error type 8192 reports login expiry and then the message as well.
                        case 8192:
                            callback.onLoginExpired();
                            callback.onError(task.message);
                            break;
                        case 12288:
                            if (page == 1) {
                                callback.onEmpty();
                            } else {
                                callback.onError(task.message);
                            }
                            break;
                        default:
                            callback.onError(task.message);
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }
}
