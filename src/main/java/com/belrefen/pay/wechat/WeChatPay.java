/*
 * Wraps the WeChat SDK's IWXAPI to start a payment from a JSON prepay string and report its
 * outcome to one pending callback. init must run before getInstance returns anything but null. pay
 * stores the callback and checks that WeChat is installed and new enough. It then parses and
 * validates seven fields, registers the app id and sends a PayReq. The result arrives later
 * through onResult, which maps the SDK code onto the callback and then clears it.
 */
package com.belrefen.pay.wechat;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatPay {

	private static WeChatPay instance;

	/**
	 * Returns null until init has run.
	 */
	public static WeChatPay getInstance() {
		return instance;
	}

	private IWXAPI api;

	private WeChatPay(Context context) {
		api = WXAPIFactory.createWXAPI(context, null);
	}

	public static void init(Context context) {
		// Only the first context is used; later calls ignore their argument.
		if (instance == null) {
			instance = new WeChatPay(context);
		}
	}

	/** WeChat must be installed and support the pay API */
	private boolean isWxAvailable() {
		return api.isWXAppInstalled()
				&& api.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
	}

	/**
	 * callback when the PayResp come
	 * 
	 * @param errCode
	 */
	public void onResult(int errCode) {
		if (callback != null) {
			// Code 0 maps to success, -1 to failure code 3 and -2 to cancel; any other code calls
			// no method but still clears the callback.
			if (errCode == 0) {
				callback.onSuccess();
			} else if (errCode == -1) {
				callback.onFailure(3);
			} else if (errCode == -2) {
				callback.onCancel();
			}
			// Clearing limits each pay call to one reported result; a second onResult before the
			// next pay does nothing.
			callback = null;
		}
	}

	/** stores the transaction callback */
	private PayCallback callback;

	public void pay(PayCallback callback, String prepayInfo) {
		// Stored before the checks so each early exit can report through it; failure code 1 means
		// WeChat is unavailable and 2 means bad prepay data.
		this.callback = callback;
		if (!isWxAvailable()) {
			if (this.callback != null) {
				this.callback.onFailure(1);
			}
			return;
		}
		final JSONObject json;
		try {
			json = new JSONObject(prepayInfo);
		} catch (JSONException e) {
			e.printStackTrace();
			if (this.callback != null) {
				this.callback.onFailure(2);
			}
			return;
		}
		// optString yields an empty string for a missing key, so absent fields are caught by the
		// emptiness checks below.
		String appId = json.optString("appid");
		String partnerId = json.optString("partnerid");
		String prepayId = json.optString("prepayid");
		String packageValue = json.optString("package");
		String nonceStr = json.optString("noncestr");
		String timeStamp = json.optString("timestamp");
		String sign = json.optString("sign");
		if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(partnerId)
				|| TextUtils.isEmpty(prepayId)
				|| TextUtils.isEmpty(packageValue)
				|| TextUtils.isEmpty(nonceStr) || TextUtils.isEmpty(timeStamp)
				|| TextUtils.isEmpty(sign)) {
			if (this.callback != null) {
				this.callback.onFailure(2);
			}
			return;
		}
		// The app id comes from the prepay data and is registered right before each request.
		api.registerApp(appId);
		PayReq req = new PayReq();
		req.appId = appId;
		req.partnerId = partnerId;
		req.prepayId = prepayId;
		req.packageValue = packageValue;
		req.nonceStr = nonceStr;
		req.timeStamp = timeStamp;
		req.sign = sign;
		api.sendReq(req);
	}

	public IWXAPI getApi() {
		return api;
	}

	public interface PayCallback {

		/**
		 * when transaction done successfully
		 */
		void onSuccess();

		/**
		 * when failed to transact
		 * 
		 * @param errCode
		 */
		void onFailure(int errCode);

		/**
		 * when the user cancel the transaction in the progress
		 * 
		 */
		void onCancel();
	}
}
