/*
 * Shows one web page from the intent's "url" extra with a back button, a title and an optional
 * share button. startWithShare fills all four extras. A title that was passed is kept; the page's
 * own title is shown only when none was passed. Back walks the WebView's history before closing.
 * Share copies the URL, title, text and image into the ShareHelper instance and opens the dialog
 * host with code 20.
 */
package com.sylera.snail.cpa;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.belrefen.common.base.BaseActivity;
import com.belrefen.course.manager.ShareHelper;

/**
 * 网页页面：显示 Intent 中的 "url"，标题 "title"（没有时用网页标题），
 * 有分享内容时可通过分享对话框（CustomDialogActivity 20）分享
 */
public class WebViewActivity extends BaseActivity implements View.OnClickListener {

	private WebView webView;
	private TextView titleView;
	private String url, title, shareImgUrl, shareContent;

	public static final void startWithShare(String url, String title,
			Context context, String shareImgUrl, String shareContent) {
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		intent.putExtra("shareImgUrl", shareImgUrl);
		intent.putExtra("shareContent", shareContent);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		title = intent.getStringExtra("title");
		shareImgUrl = intent.getStringExtra("shareImgUrl");
		shareContent = intent.getStringExtra("shareContent");

		titleView = (TextView) findViewById(R.id.web_title);
		findViewById(R.id.web_back).setOnClickListener(this);
		View share = findViewById(R.id.web_share);
		share.setOnClickListener(this);
		// The button is shown when an image URL or share text is present, even if the other is
		// null; absent extras read as null.
		share.setVisibility(shareImgUrl != null || shareContent != null ? View.VISIBLE : View.GONE);
		if (!TextUtils.isEmpty(title)) {
			titleView.setText(title);
		}

		webView = (WebView) findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing the
		// URLs to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String pageTitle) {
				// title is checked on each callback, so a title passed by intent is never replaced
				// by a page title.
				if (TextUtils.isEmpty(title) && pageTitle != null) {
					titleView.setText(pageTitle);
				}
			}
		});
		if (!TextUtils.isEmpty(url)) {
			// Nothing loads when the url extra is missing or empty; surrounding whitespace is
			// trimmed before loading.
			webView.loadUrl(url.trim());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.web_back:
			onBackPressed();
			break;
		case R.id.web_share:
			ShareHelper helper = ShareHelper.getInstance();
			helper.shareUrl = url;
			// With no title passed, the text currently shown is used: the page title if one has
			// arrived, otherwise whatever the view held from the layout.
			helper.shareTitle = TextUtils.isEmpty(title) ? titleView.getText().toString() : title;
			helper.shareText = shareContent;
			helper.imageUrl = shareImgUrl;
			CustomDialogActivity.launch(this, (short) 20);
			break;
		default:
		}
	}

	@Override
	public void onBackPressed() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}

	@Override
	protected void onClose() {
		// Releases the WebView; it must not be used after this.
		if (webView != null) {
			webView.destroy();
		}
	}
}
