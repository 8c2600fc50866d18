/*
 * Receives paged coupon list outcomes from a presenter: clearing items, hiding loading, empty
 * results, expired login, loaded coupons or an error message.
 */
package com.belrefen.coupon.callback;

import com.belrefen.coupon.model.CouponInfo;

import java.util.List;

public interface CouponListCallback {
    void clearItems();

    void hideLoading();

    /**
     * 空数据
     */
    void onEmpty();

    /**
     * 登录失效
     */
    void onLoginExpired();

    /**
     * 获取数据
     */
    void onLoaded(List<CouponInfo> list);

    void onError(String message);
}
