/*
 * Delivers a coupon count with a Long-to-Double map, or reports expired login.
 */
package com.belrefen.coupon.callback;

import java.util.Map;

public interface CouponPriceCallback {
    void onPricesLoaded(int couponCount, Map<Long, Double> coupons);

    void onLoginExpired();
}
