/*
 * Shows a live room page in a web view, loading the URL held in CourseSelector's liveRoomUrl. A
 * progress bar follows the page load, and the title bar takes the loaded page's title when no
 * title is set. release clears the stored URL and tears the web view down.
 */
package com.belrefen.course.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.belrefen.common.base.TitleBarFragment;
import com.belrefen.course.manager.CourseSelector;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.sylera.snail.cpa.R;

/**
 * @desc 直播间
 */
public class LiveRoomWebFragment extends TitleBarFragment {
	private String url;
	private String title;
	private WebView webView;
	private ProgressBar progressBar;

	@Override
	public void initViews() {
		super.initViews();
		createBackButton();
		this.setTitle(R.string.live_room);
		webView = (WebView) this.contentView.findViewById(R.id.web_view);
		progressBar = (ProgressBar) contentView.findViewById(R.id.web_progress_bar);
		webView.removeJavascriptInterface("searchBoxJavaBredge_");
		WebSettings settings = webView.getSettings();
		settings.setUseWideViewPort(true);
		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.setWebViewClient(new LiveWebViewClient());
		webView.setWebChromeClient(new ProgressChromeClient());
		url = CourseSelector.getInstance().liveRoomUrl;

		if (TextUtils.isEmpty(url)) {
			url = "http://www.coursesite.example";
		} else if (!url.startsWith("http")) {
			url = "http://" + url;
		}
		if (!TextUtils.isEmpty(title)) {
			titleText.setText(title);
		}
		webView.loadUrl(url);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.course_fm_live_room_web;
	}

	@Override
	public final void release() {
		super.release();
		// Clearing the shared URL keeps a later opening from reusing this room's address.
		CourseSelector.getInstance().liveRoomUrl = "";
		if (null != this.webView) {
			webView.stopLoading();
			webView.clearCache(true);
			webView.clearHistory();
			webView.clearFormData();
			webView.destroyDrawingCache();
			webView.onPause();
			webView.destroy();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.gen_btn_topleft) {
			finishActivity();
		}
	}

	private class LiveWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			if (TextUtils.isEmpty(title)) {
				titleText.setText(view.getTitle());
			}
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// http and https links load in the same view; every other scheme is consumed by
			// returning true and is not opened.
			if (url.startsWith("http://") || url.startsWith("https://")) {
				view.loadUrl(url);
			}
			return true;
		}
	}

	private class ProgressChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// The bar is hidden only at 100 percent and shown with the current value otherwise.
			if (newProgress == 100) {
				progressBar.setVisibility(View.GONE);
			} else {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(newProgress);
			}
		}
	}
}
