/*
 * Receives on the main thread, at most once, the code of a RequestThread whose request ended in
 * any outcome, unless that thread was cancelled first.
 */
package com.belrefen.util.http;

public interface ResponseCallback {

	public void onRequestDone(short requestCode);
}
