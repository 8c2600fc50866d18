/*
 * Base for one HTTP request run on a background thread. Subclasses set url, may change dataType,
 * httpMethod or byte mode, implement buildParams and override the result hooks, which run on that
 * thread. run waits delayMillis, builds params and headers, performs the request unless the url is
 * empty or the thread is finished, and then always posts message 1. The main-looper handler takes
 * that message, marks the thread finished, calls the callback's onRequestDone at most once and
 * then onFinished. cancel sets finished first, so the handler later skips all of that.
 */
package com.belrefen.util.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONException;

public abstract class RequestThread extends Thread {

	protected String url;

	private boolean finished;

	/**
	 * Handed back to the callback so it can tell requests apart.
	 */
	protected short requestCode;

	public Map<String, String> requestParams;

	/**
	 * 1 = 文本, 2 = 字节
	 */
	protected int dataType;

	/**
	 * 请求结果回调
	 */
	private ResponseCallback callback;

	private Handler handler;

	protected HttpClient httpClient;

	/**
	 * Milliseconds to wait before the request; zero or less skips the wait.
	 */
	protected int delayMillis = 386;

	/**
	 * 1 = GET, 2 = POST
	 */
	private int httpMethod;

	/**
	 * When set, the request is always a POST through runPost with a body writer, ignoring
	 * httpMethod.
	 */
	private boolean byteMode;

	public Map<String, String> headers;

	public RequestThread(ResponseCallback callback, short requestCode) {
		this.requestCode = requestCode;
		this.callback = callback;
		dataType = 1;
		httpMethod = 2;
		httpClient = new HttpClient();
		// The handler is bound to the main looper, so the callback runs on the main thread
		// whichever thread built this object.
		handler = new ResultHandler(Looper.getMainLooper(), callback);
	}

	public void setHttpMethod(int httpMethod) {
		if (httpMethod != 1
				&& httpMethod != 2) {
			throw new IllegalArgumentException("requestType must be GET or POST");
		}
		this.httpMethod = httpMethod;
	}

	protected void onError(Exception e) {

	}

	protected void onBytesResult(byte[] httpBytes) {

	}

	protected void onFinished() {

	}

	protected abstract Map<String, String> buildParams();

	protected void onResult(String httpText) throws JSONException {

	}

	/**
	 * A null writer makes runPost send a plain urlencoded form.
	 */
	public HttpClient.BodyWriter createBodyWriter() {
		return null;
	}

	protected Map<String, String> buildHeaders() {
		return null;
	}

	protected final void enableByteMode() {
		byteMode = true;
	}

	public boolean isFinished() {
		return finished;
	}

	public final void cancel() {
		finished = true;
		// httpClient is null once the handler has finished. onFinished still runs here in that
		// case, on the caller's thread.
		if (httpClient != null) {
			httpClient.cancel();
		}
		clearCallback();
		onFinished();
	}

	@Override
	public void run() {
		if (delayMillis > 0) {
			try {
				Thread.sleep(delayMillis);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		requestParams = buildParams();
		httpClient.setParams(requestParams);

		headers = buildHeaders();
		httpClient.setHeaders(headers);

		// A cancel before or during the delay skips the request, but the message below is still
		// posted.
		if (!finished && !TextUtils.isEmpty(url)) {
			if (byteMode) {
				runPost();
			} else {
				runRequest();
			}
		}
		handler.sendEmptyMessage(1);
	}

	private void runRequest() {
		// Any code other than 1 here means POST.
		boolean getMethod = httpMethod == 1;
		try {
			switch (dataType) {
			case 2:
				byte[] bytes = getMethod ? httpClient.getBytes(url)
						: httpClient.postBytes(url);
				// Results that arrive after a cancel are dropped. Exceptions, including
				// JSONException from onResult, go to onError.
				if (!finished) {
					onBytesResult(bytes);
				}
				break;
			default:
				String text = getMethod ? httpClient.getText(url)
						: httpClient.postText(url);
				if (!finished) {
					onResult(text);
				}
				break;
			}
		} catch (Exception e) {
			onError(e);
		}
	}

	private void runPost() {
		HttpClient.BodyWriter bodyWriter = createBodyWriter();
		httpClient.setBodyWriter(bodyWriter);
		try {
			switch (dataType) {
			case 2:
				byte[] bytes = httpClient.postBytes(url);
				if (!finished) {
					onBytesResult(bytes);
				}
				break;
			default:
				String text = httpClient.postText(url);
				if (!finished) {
					onResult(text);
				}
				break;
			}
		} catch (Exception e) {
			onError(e);
		}
	}

	/**
	 * 清除对请求结果回调的引用
	 */
	public final void clearCallback() {
		this.callback = null;
	}

	/**
	 * 处理请求结果
	 */
	class ResultHandler extends Handler {

		/**
		 * Weak, so a pending message does not keep the callback alive.
		 */
		private WeakReference<ResponseCallback> callbackRef;

		public ResultHandler(Looper looper, ResponseCallback callback) {
			super(looper);
			callbackRef = new WeakReference<ResponseCallback>(callback);
		}

		@Override
		public void handleMessage(Message msg) {
			// Ensures completion runs only once and never after cancel.
			if (!finished) {
				if (msg.what == 1) {// 已完成请求
					finished = true;

					// If the callback has been collected, onRequestDone is skipped but onFinished
					// still runs.
					if (callbackRef != null && callbackRef.get() != null) {
						callbackRef.get().onRequestDone(requestCode);// 回调处理请求结果
						callbackRef.clear();
						clearCallback();
					}
					httpClient = null;
					onFinished();
				}
			}
		}
	}
}
