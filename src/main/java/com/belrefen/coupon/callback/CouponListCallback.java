package com.belrefen.coupon.callback;

import com.belrefen.coupon.model.CouponInfo;

import java.util.List;

public interface CouponListCallback {
    void showLoading2();

    void hideLoading2();

    /**
     * 空数据
     */
    void onEmpty();

    /**
     * 无更多
     */
    void onNoMore();

    /**
     * 获取数据
     */
    void onLoaded(List<CouponInfo> list);

    void onError(String message);
}
