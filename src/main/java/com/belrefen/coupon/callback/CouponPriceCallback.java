package com.belrefen.coupon.callback;

import java.util.Map;

public interface CouponPriceCallback {
    void onPricesLoaded(int type, Map<Long, Double> coupons);

    void onLoginExpired();
}
