/*
 * Confirmation dialog with a message and confirm and cancel buttons, configured through chained
 * setters before show(FragmentManager). onCreateView removes the title, makes the window
 * background fully transparent, applies the outside-touch flag and inflates either the caller's
 * layout or the default one. onViewCreated then fills in any non-empty texts and wires each button
 * to dismiss the dialog before calling the listener. A custom layout needs the same
 * dialog_msg_text, dialog_confirm and dialog_cancel views.
 */
package com.belrefen.common.base;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.belrefen.common.R;

/**
 * 用户操作确认框
 * 
 */
@SuppressLint("ValidFragment")
public class ConfirmDialogFragment extends DialogFragment {

	private static final String TAG = ConfirmDialogFragment.class
			.getSimpleName();

	private String message;
	private Dialog dialog;
	private boolean cancelOnTouchOutside = true;
	/**
	 * -1 selects the default fm_confirm_dialog layout; any other value is inflated as a layout id.
	 */
	private int layoutId = -1;
	private String confirmText, cancelText;
	private Button confirmButton, cancelButton ;
	private TextView messageText;
	/**
	 * Only a value above 0 hides the cancel button and its divider; it starts at 0.
	 */
	private int hideCancel;

	public ConfirmDialogFragment() {
	}

	public ConfirmDialogFragment(String msg, int layoutId) {
		message = msg;
		this.layoutId = layoutId;
	}

	public ConfirmDialogFragment setMessage(String msg) {
		this.message = msg;
		return this;
	}

	/**
	 * 设置取消文字
	 */
	public ConfirmDialogFragment setCancelText(String cancelText) {
		this.cancelText = cancelText;
		return this;
	}

	/**
	 * 设置是否应该在点击对话框的空白部分后被取消掉
	 */
	public ConfirmDialogFragment setCancelOnTouchOutside(boolean flag) {
		cancelOnTouchOutside = flag;
		return this;
	}

	/**
	 * 设置确定文字
	 */
	public ConfirmDialogFragment setConfirmText(String confirmText) {
		this.confirmText = confirmText;
		return this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		dialog = getDialog();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
		dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
		return layoutId == -1 ? inflater.inflate(R.layout.fm_confirm_dialog,
				container, false) : inflater.inflate(layoutId, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		messageText = (TextView) view.findViewById(R.id.dialog_msg_text);

		// Null or empty text leaves whatever the layout already shows.
		if (!TextUtils.isEmpty(message)) {
			messageText.setText(message);
		}
		confirmButton = (Button) view.findViewById(R.id.dialog_confirm);

		if (!TextUtils.isEmpty(confirmText)) {
			confirmButton.setText(confirmText);
		}

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses first, then notifies; with no listener a click only closes the dialog.
				dismiss();
				if (listener != null) {
					listener.onConfirm();
				}
			}
		});
		
		cancelButton = (Button) view.findViewById(R.id.dialog_cancel);
		/* 隐藏取消按钮 */
		if (hideCancel > 0) {
			// Hiding also needs a dialog_line view in the layout, which is hidden with the button.
			cancelButton.setVisibility(View.GONE);
			view.findViewById(R.id.dialog_line).setVisibility(View.GONE);
		} else {
			if (!TextUtils.isEmpty(cancelText)) {
				cancelButton.setText(cancelText);
			}

			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					if (listener != null) {
						listener.onCancel();
					}
				}
			});
		}
	}

	public ConfirmDialogFragment setListener(ConfirmListener listener) {
		this.listener = listener;

		return this;
	}

	private ConfirmListener listener;

	/**
	 * Uses the class's simple name as the fragment tag.
	 */
	public void show(FragmentManager manager) {
		super.show(manager, TAG);
	}

	/**
	 * One of the two callbacks runs per button click; closing by outside touch or the back key
	 * calls neither.
	 */
	public interface ConfirmListener {
		public void onConfirm();

		public void onCancel();
	}
}
