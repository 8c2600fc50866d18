// Stand-in for the Tencent X5 browser SDK (not served by any registry): only what the app calls, backed by android.webkit.
package com.tencent.smtt.sdk;

// Receives the system WebView's callbacks and hands them on with the X5 WebView that hosts it.
public class WebChromeClient extends android.webkit.WebChromeClient {
    public void onProgressChanged(WebView view, int newProgress) {
    }

    @Override
    public void onProgressChanged(android.webkit.WebView view, int newProgress) {
        onProgressChanged(WebView.of(view), newProgress);
    }
}
