package com.belrefen.pay.alipay;

/**
 * 支付宝支付结果的回调
 */
public class PayTaskCallbacks {

    public interface PayTaskListener {
        /**
         * @param result 0:支付成功, 1:支付结果确认中, 2:支付失败
         */
        void onPayResult(int result);
    }
}
