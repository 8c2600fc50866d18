/*
 * Loads paged coupon lists (command 787) for one type and an optional order id, and tracks the
 * coupons picked for the pending order. The selection map is taken from the pending order at
 * construction, or created on the first selection and handed to it, and every request sends it
 * along. onRequestDone advances page after each non-null list, so startRequest fetches the next
 * page until setPage(1) restarts. A callback must be set before a result arrives, because the 787
 * branch calls it without a null check.
 */
package com.belrefen.coupon.presenter;

import android.view.View;
import android.widget.AdapterView;

import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.StringUtil;
import com.belrefen.coupon.callback.CouponListCallback;
import com.belrefen.coupon.model.CouponInfo;
import com.belrefen.coupon.request.CouponListRequest;
import com.belrefen.coupon.view.CouponItemView;
import com.belrefen.order.adapter.OrderActionManager;
import com.belrefen.order.model.OrderInfo;
import com.belrefen.util.http.ResponseCallback;

import java.util.HashMap;
import java.util.Map;

public class CouponListPresenter implements ResponseCallback {

    private CouponListRequest task;
    private int page = 1;
    private int type;
    private CouponListCallback callback;
    private String orderId;
    /**
     * Coupon ids mapped to their money amounts for the pending order; null when no order was
     * pending at construction and nothing has been selected since.
     */
    private Map<Long,Double> selected;

    public CouponListPresenter(int type) {
        this.type = type;
        OrderInfo orderInfo = OrderActionManager.getInstance().pendingOrder;
        if (orderInfo != null){
            this.selected = orderInfo.getCoupons();
        }
    }

    /**
     * The order id and selection go out with the request and may be null; each call replaces task,
     * and results are read from it.
     */
    public void startRequest() {
        task = new CouponListRequest(this,(short)787 , type, page);
        task.setOrderId(orderId);
        task.setSelected(selected);
        task.start();
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * Acts only while an order is pending. A click toggles the coupon's checked flag, redraws the
     * row as a CouponItemView and adds or removes its id-to-money entry. For example, checking
     * coupon 5 worth 10.0 adds 5→10.0, and unchecking it removes that entry.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position) {

        //获取当前订单
        OrderInfo orderInfo = OrderActionManager.getInstance().pendingOrder;
        if (orderInfo != null){
            Object obj = parent.getItemAtPosition(position);
            // Rows that do not hold a CouponInfo are ignored.
            if (obj == null || !(obj instanceof CouponInfo)) return;
            CouponInfo info = (CouponInfo) obj;

            info.setChecked(!info.isChecked());
            ((CouponItemView) view).setCoupon(info);
            // When no map exists yet, one is created and attached to the order once; later clicks
            // reuse it.
            if (selected == null){
                selected = new HashMap<>();
                orderInfo.setCoupons(selected);
            }
            if (info.isChecked()){
                selected.put(info.getUserCouponsId(),info.getMoney());
            }else {
                selected.remove(info.getUserCouponsId());
            }
        }
    }

    public void setCallback(CouponListCallback callback) {
        this.callback = callback;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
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
                            // A null list counts as empty on page 1 and as an error on later
                            // pages. Page advances only after a non-null list, and page 1 clears
                            // old items before the new ones load.
                            if (task.getCoupons() != null) {
                                if (page == 1) {
                                    callback.clearItems();
                                }
                                page++;
                                callback.onLoaded(task.getCoupons());
                            } else {
                                if (page == 1) {
                                    callback.onEmpty();
                                } else {
                                    callback.onError(task.message);
                                }
                            }
                            break;
                        // Error type 8192 reports login expiry and then the message. 12288 is
                        // handled like a null list: empty on page 1, an error on later pages.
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

    public void release() {
        StringUtil.cancelTasks(task);
        callback = null;
    }

}
