/*
 * Lets the user change the password. onClick checks the three fields and sends a
 * ModifyPasswordRequest tagged 145 with this fragment as callback. onRequestDone then shows the
 * result and closes the screen on success.
 */
package com.belrefen.account.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.belrefen.account.request.ModifyPasswordRequest;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.base.TitleBarFragment;
import com.belrefen.common.util.StringUtil;
import com.belrefen.util.http.ResponseCallback;
import com.sylera.snail.cpa.R;

public class SetPasswordFragment extends TitleBarFragment implements ResponseCallback {

	private EditText			oldPassword, newPassword, confirmPassword;

	private ModifyPasswordRequest	changePasswordTask;

	@Override
	public void initViews() {
		setTitle(R.string.set_pass);
		createBackButton();
		oldPassword = (EditText) contentView.findViewById(R.id.et_pass);
		newPassword = (EditText) contentView.findViewById(R.id.et_newpass);
		confirmPassword = (EditText) contentView.findViewById(R.id.et_repass);
		contentView.findViewById(R.id.btn_ok).setOnClickListener(this);
		contentView.findViewById(R.id.fm_set_pass_ll).setOnClickListener(this);
	}


	@Override
	public void onRequestDone(short taskCode) {
		// The task code is split into the request code given at creation and an error type, where
		// 0 means success. On failure, the message held by changePasswordTask is shown.
		short code = JsonApiRequest.getCode(taskCode);
		short errCode = JsonApiRequest.getErrorType(taskCode);
		switch (code) {
		case 145:
			if (errCode == 0) {
				showToast(R.string.update_success);
				finishActivity();
			} else {
				showToast(changePasswordTask.message);
			}
			break;
		}
	}


	@Override
	protected int getLayoutId() {
		return R.layout.ac_fm_set_pass;
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			StringUtil.hideKeyboard(activity);
			String old = oldPassword.getText().toString().trim();
			String newPass = newPassword.getText().toString().trim();
			String confirmPass = confirmPassword.getText().toString().trim();
			// Checks run in order and stop at the first failure: old password not empty, new
			// password at least 6 characters after trimming, new differs from old, confirmation
			// matches. Example: old "abc123" with new "abc123" passes the length check but gets
			// the differ message.
			if (TextUtils.isEmpty(old)) {
				showToast(R.string.ac_err_passwd);
				break;
			}
			if (TextUtils.isEmpty(newPass) || newPass.length() < 6) {
				showToast(R.string.ac_err_passwd);
				break;
			} else if (old.equals(newPass)) {
				showToast(R.string.new_old_pass_differ);
				break;
			}
			if (!newPass.equals(confirmPass)) {
				showToast(R.string.two_pass_differ);
				break;
			}
			changePasswordTask =
					new ModifyPasswordRequest(old, newPass, this, (short) 145);
			changePasswordTask.start();
			break;
		case R.id.gen_btn_topleft:
			StringUtil.hideKeyboard(activity);
			finishActivity();
			break;
		// Any other registered click, such as the one on the layout container, only hides the
		// keyboard.
		default:
			StringUtil.hideKeyboard(activity);
			break;
		}
	}

}
