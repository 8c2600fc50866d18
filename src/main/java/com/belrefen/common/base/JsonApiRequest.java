/*
 * Base for JSON API requests that adds signed headers when a token key is set and parses the
 * response envelope. It maps the server status to a result code and lets subclasses parse only the
 * payload of accepted responses. The result code is OR'd into the request code above its low 12
 * bits, so getCode and getErrorType split one short into the caller's code and the outcome.
 * Envelope field names come from getResultKeys and the status mapping from getErrorCodes, and
 * subclasses may override both.
 */
package com.belrefen.common.base;

import android.text.TextUtils;
import android.util.SparseIntArray;

import com.belrefen.account.UserInfo;
import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.util.AppInfo;
import com.belrefen.common.util.StringUtil;
import com.belrefen.util.http.RequestThread;
import com.belrefen.util.http.ResponseCallback;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonApiRequest extends RequestThread {

	private String tokenKey;

	// 返回结果中的状态码
	public int statusCode;
	// session_id是否已经失效
	public boolean loggedOut;

	public String message;

	private short resultCode = 0;
	protected String token;

	public JsonApiRequest(ResponseCallback callback, short code) {
		super(callback, code);
		// Codes above 0xfff are rejected so the low 12 bits stay free of result bits.
		if (code > 0xfff) {
			throw new IllegalArgumentException(
					"The code cannot be greater than 4095");
		}
	}

	/**
	 * Example: request code 5 whose status maps to 8192 ends as 8197; getCode gives 5 and
	 * getErrorType gives 8192.
	 */
	public static final short getCode(short code) {
		return (short) (code & 0xfff);
	}

	public static final short getErrorType(short code) {
		return (short) (code & 0x7000);
	}

	protected abstract void parseData(String data) throws JSONException;

	/**
	 * 网络请求完成后的回调
	 */
	@Override
	protected final void onResult(String httpText) throws JSONException {
		if (TextUtils.isEmpty(httpText)) {
			resultCode = 16384;
		}
		// Empty or non-JSON text leaves json null, which ends in result 16384.
		JSONObject json = null;
		try {
			json = new JSONObject(httpText);
		} catch (JSONException e) {
			// 必须先检测返回结果是否为Json格式
			resultCode = 16384;
		}

		Map<String, String> keys = getResultKeys();

		// 返回结果为Json格式
		if (json != null) {
			statusCode = json.optInt(keys.get("status"));
			message = json.optString(keys.get("ret"));
			JSONObject loginObject = json.optJSONObject("login_status");
			if (loginObject != null) {
				loggedOut = loginObject.optBoolean("is_already_logout");
			}
			SparseIntArray errors = getErrorCodes();
			// Statuses missing from the map, including a missing status field read as 0, give
			// 4096; only a status mapped to 0 reaches parseData.
			resultCode = (short) errors.get(statusCode, 4096);
			if (resultCode == 0) {
				parseData(json.optString(keys.get("data")));
			}
		} else {
			// 请求失败，设置错误码
			resultCode = 16384;
		}
		requestCode |= resultCode;
	}

	protected void setTokenKey(String tokenKey) {
		// Lower-cased here; while the key is unset or empty, buildHeaders returns null.
		this.tokenKey = tokenKey.toLowerCase();
	}

	/**
	 * 指导当前的请求的数据解析方式
	 * 
	 * @return Key 为 "ret"、"status"、"data"，Value 为数据JSON中对应的KEY
	 */
	protected Map<String, String> getResultKeys() {
		Map<String, String> keys = new android.support.v4.util.ArrayMap<String, String>();
		keys.put("ret", "msg");
		keys.put("status", "code");
		keys.put("data", "data");
		return keys;
	}

	/**
	 * 状态码到错误码的映射
	 */
	protected SparseIntArray getErrorCodes() {
		SparseIntArray codes = new SparseIntArray();
		codes.put(11999999, 0);
		codes.put(11020003, 8192);
		codes.put(11020002, 8192);
		codes.put(11020001, 8192);
		codes.put(11020004, 8192);
		codes.put(11000004, 12288);
		codes.put(11030006, 20480);
		codes.put(11030009, 24576);
		codes.put(11030013, 24576);
		codes.put(11020022, 28672);
		return codes;
	}

	@Override
	protected final void onBytesResult(byte[] httpBytes) {
	}

	@Override
	protected Map<String, String> buildHeaders() {
		Map<String, String> header = null;
		// The session header is sent only for a logged-in user. The signature and x-time-stamp
		// share one timestamp, and the signature is kept in token for getToken.
		if (!StringUtil.isEmpty(tokenKey)) {
			header = new android.support.v4.util.ArrayMap<String, String>();// 非线程安全
			if (UserInfo.getInstance().isLoggedIn()) {
				header.put("x-access-session-id", UserInfo
						.getInstance().getSessionId());
			}
			header.put("source", "2");
			header.put("projectid",
					String.valueOf(UserInfo.getInstance().getProjectId()));
			header.put("version", AppInfo.versionName);
			long timeStamp = System.currentTimeMillis();
			header.put("x-time-stamp", String.valueOf(timeStamp));
			token = ApiUrls.createSign(tokenKey.toLowerCase(), timeStamp);
			header.put("x-access-token", token);
		}
		return header;
	}

	public String getToken() {
		return token;
	}
}
