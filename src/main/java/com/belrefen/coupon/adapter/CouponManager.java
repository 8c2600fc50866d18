/*
 * A process-wide singleton that holds the coupon detail passed between screens and the current
 * coupon load task. startLoadTask creates a CouponLoadTask with this manager as its callback and
 * request id 7, so its completion comes back to onRequestDone. For id 7, onRequestDone starts a
 * task when none exists, or starts a new one when the existing task succeeded but holds no
 * coupons.
 */
package com.belrefen.coupon.adapter;

import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.coupon.request.CouponLoadTask;
import com.belrefen.coupon.model.CouponDetail;
import com.belrefen.util.http.ResponseCallback;

/**
 * <p/>
 * 功能: 优惠券管理
 */
public class CouponManager implements ResponseCallback {

    private static CouponManager instance;
    private CouponLoadTask loadTask;
    private CouponDetail couponDetail;

    private CouponManager() {
    }

    /**
     * Creation is guarded by the class lock, so concurrent first calls share one instance.
     */
    public static CouponManager getInstance() {
        synchronized (CouponManager.class) {
            if (instance == null) {
                instance = new CouponManager();
            }
        }
        return instance;
    }

    /**
     * 获取发布优惠券的信息
     *
     * @param couponDetail
     */
    public void setCouponDetail(CouponDetail couponDetail) {
        // InvitationFragment reads this value and clears it by passing null when it backs out.
        this.couponDetail = couponDetail;
    }

    @Override
    public void onRequestDone(short what) {

        short code = JsonApiRequest.getCode(what);
        short errorType = JsonApiRequest.getErrorType(what);
        // Only id 7 is handled. With errorType 0 and null coupons, a fresh task replaces the old
        // one; any other error type leaves the old task in place.
        switch (code) {
            case 7:
                if (loadTask == null) {
                    startLoadTask();
                } else {
                    switch (errorType) {
                        case 0:
                            if (loadTask.getCoupons() == null) {
                                startLoadTask();
                            }
                            break;
                        default:

                            break;
                    }
                }
                break;

        }


    }

    /**
     * 开始获取优惠券
     */
    public void startLoadTask() {
        // Replaces any earlier task reference; the previous task is not cancelled here.
        loadTask = new CouponLoadTask(this, (short) 7);
        loadTask.start();
    }

    public CouponLoadTask getLoadTask() {
        return loadTask;
    }

    public CouponDetail getCouponDetail() {
        return couponDetail;
    }
}
