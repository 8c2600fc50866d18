/*
 * Gives a WebView tappable images. After each page loads, injected script resets a Java-side list
 * of every img src on the page and sets a click handler on each image. A click sends the image's
 * index back through the bridge object, and the view then calls the listener on the UI thread with
 * that index and a copy of the address list.
 */
package com.belrefen.common.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

/**
 * 可点击查看图片的网页：页面加载完后用 JavaScript 收集页面里所有 &lt;img&gt; 的地址，
 * 点击其中一张时把它的序号和全部图片地址交给 {@link WebClickListener}。
 */
public class OpenImageWebView extends WebView {

	/** 网页图片点击回调 */
	public interface WebClickListener {
		void onImageClick(OpenImageWebView webView, int position, ArrayList<String> images);
	}

	/**
	 * Name under which the bridge is exposed to page script; the injected script reaches it as
	 * window.imageListener, so both must stay equal.
	 */
	private static final String JS_NAME = "imageListener";

	/**
	 * Written by bridge calls and read on the UI thread, so every access locks on the list itself.
	 */
	private final ArrayList<String> images = new ArrayList<String>();

	private WebClickListener listener;

	public OpenImageWebView(Context context) {
		super(context);
		init();
	}

	public OpenImageWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public OpenImageWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	private void init() {
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDefaultTextEncodingName("UTF-8");
		// Registered during construction, before any page loads, so the object exists when
		// collectImages' script runs.
		addJavascriptInterface(new ImageBridge(), JS_NAME);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Runs on every finished page load, so the list always matches the current page
				// rather than piling up across pages.
				collectImages();
			}
		});
	}

	public void setOnWebClickListener(WebClickListener listener) {
		this.listener = listener;
	}

	/** 收集页面图片地址并为每张图片加上点击事件 */
	private void collectImages() {
		// The script clears the list first and then adds the sources in document order, so list
		// position equals image index. The inner function captures index per loop pass; without it
		// every handler would see the final value of i.
		loadUrl("javascript:(function(){"
				+ "var imgs=document.getElementsByTagName('img');"
				+ "window." + JS_NAME + ".clearImages();"
				+ "for(var i=0;i<imgs.length;i++){"
				+ "window." + JS_NAME + ".addImage(imgs[i].src);"
				+ "(function(index){imgs[index].onclick=function(){"
				+ "window." + JS_NAME + ".openImage(index);};})(i);"
				+ "}})()");
	}

	/** 被页面脚本调用的接口 */
	private class ImageBridge {

		@JavascriptInterface
		public void clearImages() {
			synchronized (images) {
				images.clear();
			}
		}

		@JavascriptInterface
		public void addImage(String url) {
			synchronized (images) {
				images.add(url);
			}
		}

		@JavascriptInterface
		public void openImage(final int index) {
			// Bridge methods are called on a WebView background thread, so the listener is posted
			// to the UI thread, and it gets a copy so later clear or add calls cannot change it.
			post(new Runnable() {
				@Override
				public void run() {
					ArrayList<String> urls;
					synchronized (images) {
						urls = new ArrayList<String>(images);
					}
					// Drops clicks whose index is outside the copied list, for example when a new
					// page cleared the list between the click and this run.
					if (listener != null && index >= 0 && index < urls.size()) {
						listener.onImageClick(OpenImageWebView.this, index, urls);
					}
				}
			});
		}
	}
}
