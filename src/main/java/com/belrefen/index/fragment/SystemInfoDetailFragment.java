/*
 * Shows the message stored in PushMessageCache.indexItem: its date, content, and url as a blue
 * underlined link that opens WebViewActivity. An unread message starts a ReadInfoTask with code
 * 1026 and is flagged as read locally straight away, without waiting for the reply. onRequestDone
 * does not act on the result.
 */
package com.belrefen.index.fragment;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.base.TitleBarFragment;
import com.belrefen.common.util.StringUtil;
import com.belrefen.home.main.PushMessageCache;
import com.belrefen.index.model.IndexItem;
import com.belrefen.index.task.ReadInfoTask;
import com.belrefen.util.http.ResponseCallback;
import com.sylera.snail.cpa.R;
import com.sylera.snail.cpa.WebViewActivity;

public class SystemInfoDetailFragment extends TitleBarFragment implements
		ResponseCallback {

	private ReadInfoTask readTask;

	@Override
	public void initViews() {
		super.initViews();
		final IndexItem item = PushMessageCache.getInstance().indexItem;
		// With no cached item, the method returns before the title and back button are set up.
		if (item == null) {
			return;

		}
		setTitle(R.string.sys_info);
		createBackButton().setOnClickListener(this);

		TextView dateView = (TextView) contentView
				.findViewById(R.id.sys_info_detail_date);
		TextView contentText = (TextView) contentView
				.findViewById(R.id.sys_info_detail_content);
		TextView urlText = (TextView) contentView
				.findViewById(R.id.sys_info_detail_url);
		// Empty content or an empty url hides its own view.
		contentText.setVisibility(StringUtil.isEmpty(item.getContent()) ? View.GONE
				: View.VISIBLE);
		urlText.setVisibility(StringUtil.isEmpty(item.getUrl()) ? View.GONE
				: View.VISIBLE);

		dateView.setText(item.getTime());
		contentText.setText(item.getContent());

		ClickableSpan clickableSpan = new ClickableSpan() {

			@Override
			public void onClick(View widget) {
				// 点击事件
				WebViewActivity.startWithShare(item.getUrl(), null, activity, null, null);
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);

				ds.setColor(Color.BLUE);
				ds.setUnderlineText(true);
			}
		};
		// The span covers the whole url text, so a tap anywhere on it opens the link.
		SpannableString spannableString = new SpannableString(item.getUrl());
		spannableString.setSpan(clickableSpan, 0, item.getUrl().length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		urlText.setText(spannableString);
		// ClickableSpan receives taps only when LinkMovementMethod is installed.
		urlText.setMovementMethod(LinkMovementMethod.getInstance());
		// 未读消息打开后标记为已读
		if(!item.isRead()){
			readTask = new ReadInfoTask(this, item.getId(),(short) 1026);
			readTask.start();
			// This is the same object the list row holds, so the row's unread dot stays hidden on
			// rebind.
			item.setRead(true);
		}
	}

	/**
	 * The read request's result is decoded but no code is handled.
	 */
	@Override
	public void onRequestDone(short requestCode) {
		short code = JsonApiRequest.getCode(requestCode);
		JsonApiRequest.getErrorType(requestCode);
		switch (code) {

		default:
			break;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_system_info_detail;
	}

	/**
	 * Only the back button, which initViews wires here, is handled.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gen_btn_topleft:
			finishActivity();
			break;
		}
	}
}
