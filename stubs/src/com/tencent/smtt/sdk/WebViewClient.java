// Stand-in for the Tencent X5 browser SDK (not served by any registry): only what the app calls, backed by android.webkit.
package com.tencent.smtt.sdk;

// Receives the system WebView's callbacks and hands them on with the X5 WebView that hosts it.
public class WebViewClient extends android.webkit.WebViewClient {
    public void onPageFinished(WebView view, String url) {
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    @Override
    public void onPageFinished(android.webkit.WebView view, String url) {
        onPageFinished(WebView.of(view), url);
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
        return shouldOverrideUrlLoading(WebView.of(view), url);
    }
}
