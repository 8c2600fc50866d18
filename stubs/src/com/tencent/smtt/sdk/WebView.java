// Stand-in for the Tencent X5 browser SDK (not served by any registry): only what the app calls, backed by android.webkit.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

// Like the X5 view, a FrameLayout; it hosts a system android.webkit.WebView that renders the page.
public class WebView extends FrameLayout {
    private final SystemWebView web;
    private final WebSettings settings;

    public WebView(Context context) {
        this(context, null);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The page is always rendered by the system android.webkit.WebView here, whereas X5 uses
        // its own browser core when that core is available.
        web = new SystemWebView(context, this);
        addView(web, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        settings = new WebSettings(web.getSettings());
    }

    static WebView of(android.webkit.WebView view) {
        return view instanceof SystemWebView ? ((SystemWebView) view).owner : null;
    }

    public WebSettings getSettings() {
        return settings;
    }

    public void setWebViewClient(WebViewClient client) {
        web.setWebViewClient(client);
    }

    public void setWebChromeClient(WebChromeClient client) {
        web.setWebChromeClient(client);
    }

    public void removeJavascriptInterface(String name) {
        web.removeJavascriptInterface(name);
    }

    public void loadUrl(String url) {
        web.loadUrl(url);
    }

    public String getTitle() {
        return web.getTitle();
    }

    public void stopLoading() {
        web.stopLoading();
    }

    public void clearCache(boolean includeDiskFiles) {
        web.clearCache(includeDiskFiles);
    }

    public void clearHistory() {
        web.clearHistory();
    }

    public void clearFormData() {
        web.clearFormData();
    }

    public void onPause() {
        web.onPause();
    }

    public void destroy() {
        removeView(web);
        web.destroy();
    }

    private static final class SystemWebView extends android.webkit.WebView {
        final WebView owner;

        SystemWebView(Context context, WebView owner) {
            super(context);
            this.owner = owner;
        }
    }
}
