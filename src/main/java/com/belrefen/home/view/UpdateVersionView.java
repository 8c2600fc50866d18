/*
 * Holds a dialog-like view with a title, an update title, content text, and either a single
 * confirm button or a cancel and done pair. Button clicks become UiEventListener events: -3 for
 * confirm, -2 for cancel and -1 for done. Call setTexts first, because it is the only place that
 * looks up the child views that setContentGravity, setDoubleBtn and setSingleBtn dereference.
 */
package com.belrefen.home.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrefen.util.ui.listener.UiEventListener;
import com.sylera.snail.cpa.R;

public class UpdateVersionView extends RelativeLayout implements
		View.OnClickListener {

	private UiEventListener listener;
	private TextView titleView, updateTitleView, cancelBtn, confirmBtn,
			doneBtn, contentView;

	public UpdateVersionView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	/**
	 * Returns the content view so that callers can adjust it further. It needs setTexts to have
	 * run first.
	 */
	public TextView setContentGravity(int gravity) {
		contentView.setGravity(gravity);
		return contentView;
	}

	/**
	 * The arguments are string resource ids. The pair layout hides the confirm button, so event -3
	 * cannot occur while it is shown.
	 */
	public void setDoubleBtn(int cancelStr, int confirmStr) {
		confirmBtn.setVisibility(View.GONE);
		cancelBtn.setVisibility(View.VISIBLE);
		doneBtn.setVisibility(View.VISIBLE);
		doneBtn.setText(confirmStr);
		cancelBtn.setText(cancelStr);

		doneBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
	}

	/**
	 * A null or empty argument leaves the text that the layout already defines.
	 */
	public void setTexts(String updateTitle, String title, String content) {
		contentView = (TextView) findViewById(R.id.tv_content);
		updateTitleView = (TextView) findViewById(R.id.tv_update_title);
		titleView = (TextView) findViewById(R.id.tv_title);
		confirmBtn = (TextView) findViewById(R.id.btn_confirm);
		doneBtn = (TextView) findViewById(R.id.btn_done);
		cancelBtn = (TextView) findViewById(R.id.btn_cancel);
		if (!TextUtils.isEmpty(updateTitle)) {
			updateTitleView.setText(updateTitle);
		}
		if (!TextUtils.isEmpty(title)) {
			titleView.setText(title);
		}
		if (!TextUtils.isEmpty(content)) {
			contentView.setText(content);
		}
		findViewById(R.id.gp_body);
	}

	@Override
	public void onClick(View v) {
		// Clicks are ignored until setOnListener supplies a listener.
		if (listener != null) {
			switch (v.getId()) {
			case R.id.btn_cancel:
				listener.onUiEvent((short) -2);
				break;
			case R.id.btn_done:
				listener.onUiEvent((short) -1);
				break;
			case R.id.btn_confirm:
				listener.onUiEvent((short) -3);
				break;

			default:
				break;
			}
		}
	}

	public void setOnListener(UiEventListener listener) {
		this.listener = listener;
	}

	/**
	 * This is the reverse of setDoubleBtn: only the confirm button is shown and wired.
	 */
	public void setSingleBtn(int res) {
		confirmBtn.setVisibility(View.VISIBLE);
		cancelBtn.setVisibility(View.GONE);
		doneBtn.setVisibility(View.GONE);
		confirmBtn.setText(res);
		confirmBtn.setOnClickListener(this);
	}
}
