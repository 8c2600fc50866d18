/*
 * Runs an Alipay payment on a new thread for each call and reports a simplified result code on the
 * main thread. The resultStatus string of the payV2 result is mapped to 0, 1 or 2. A Handler bound
 * to the main looper delivers the code, so the listener runs on the main thread and can update
 * views.
 */
package com.belrefen.pay.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.belrefen.pay.alipay.PayTaskCallbacks.PayTaskListener;

import java.util.Map;

/**
 * 支付宝支付: 在后台线程调用 PayTask.payV2, 结果在主线程交给 {@link PayTaskListener}
 * (resultStatus 9000 → 0 成功, 8000 → 1 确认中, 其他 → 2 失败)
 */
public class AlipayTask {

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AlipayTask(Activity activity) {
        this.activity = activity;
    }

    public void pay(final String orderInfo, final PayTaskListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts as failure: a null result, a missing status, any status other than 9000
                // or 8000, or an exception from the SDK all leave it at 2.
                int ret = 2;
                try {
                    Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
                    String status = result == null ? null : result.get("resultStatus");
                    if ("9000".equals(status)) {
                        ret = 0;
                    } else if ("8000".equals(status)) {
                        ret = 1;
                    }
                } catch (Exception e) {
                    ret = 2;
                }
                final int payResult = ret;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null listener is allowed; the result is then dropped.
                        if (listener != null) {
                            listener.onPayResult(payResult);
                        }
                    }
                });
            }
        }).start();
    }
}
