/*
 * Keeps one shared instance that holds an order awaiting payment and turns the completion of
 * request code 2595 into view events for a listener; every other code is ignored.
 */
package com.belrefen.order.adapter;

import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.StringUtil;
import com.belrefen.order.model.OrderInfo;
import com.belrefen.order.task.SubmitOrderTask;
import com.belrefen.util.http.ResponseCallback;
import com.belrefen.util.ui.listener.ViewEventListener;

public class OrderActionManager implements ResponseCallback{

    private ViewEventListener listener;
    private SubmitOrderTask request;

    /**
     * Public so the order list can store a copy of a tapped unpaid order here before it opens the
     * order screen.
     */
    public OrderInfo pendingOrder;

    private static OrderActionManager instance;
    private OrderActionManager() {

    }

    public static final OrderActionManager getInstance() {
        synchronized (OrderActionManager.class) {
            if (instance == null)
                instance = new OrderActionManager();
        }
        return instance;
    }
    @Override
    public void onRequestDone(short what) {
        short code = JsonApiRequest.getCode(what);
        short errorType = JsonApiRequest.getErrorType(what);
        switch (code){
            case 2595:
                if (listener == null)
                    break;
                listener.onViewEvent(null, 170);
                // Event 171 follows 170 only when a request object exists, the error type is 0 and
                // the pending order has a non-empty order code.
                if(null != request && errorType == 0 && pendingOrder != null && !StringUtil.isEmpty(pendingOrder.getOrderCode()))
                    listener.onViewEvent(null, 171);
                break;
        }
    }
}
