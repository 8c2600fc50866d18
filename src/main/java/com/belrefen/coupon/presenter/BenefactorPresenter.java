/*
 * Starts the benefactor list request (command 17) and the exchange request (command 18), and
 * passes their outcomes to a BenefactorCallback. onRequestDone splits the status into a command id
 * and an error type, where 0 means success. For the list only, error type 8192 goes to
 * onLoginExpired. Each start call replaces the stored request, so results are read from the latest
 * request of that kind.
 */
package com.belrefen.coupon.presenter;

import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.coupon.callback.BenefactorCallback;
import com.belrefen.coupon.request.BenefactorListRequest;
import com.belrefen.coupon.request.ExchangeCouponRequest;
import com.belrefen.util.http.ResponseCallback;

public class BenefactorPresenter implements ResponseCallback {
    private BenefactorListRequest listTask;
    private ExchangeCouponRequest exchangeTask;
    private BenefactorCallback callback;

    public BenefactorPresenter(BenefactorCallback callback){
        this.callback = callback;
    }

    public void requestList(int page){
        listTask = new BenefactorListRequest(this, page, (short) 17);
        listTask.start();
    }

    public void requestExchange(long ruleId){
        exchangeTask = new ExchangeCouponRequest(this, ruleId, (short) 18);
        exchangeTask.start();
    }

    @Override
    public void onRequestDone(short cmdStatus) {
        short cmdId = JsonApiRequest.getCode(cmdStatus);
        short errorType = JsonApiRequest.getErrorType(cmdStatus);
        switch (cmdId) {
            case 17: {
                if (errorType == 0) {
                    // Success hands over records, exchange count and missing count in that order,
                    // which BenefactorFragment reads as vals[0], vals[1] and vals[2].
                    callback.onSuccess((short) 17, listTask.getRecords(), listTask.getExchangeCount(), listTask.getMissingCount());
                } else if (8192 == errorType) {
                    callback.onLoginExpired();
                } else {
                    callback.onFailure((short) 17, listTask.message);
                }
                break;
            }
            case 18: {
                if (errorType == 0) {
                    callback.onSuccess((short) 18);
                } else {
                    callback.onFailure((short) 18, exchangeTask.message);
                }
                break;
            }
            default: break;
        }
    }
}
