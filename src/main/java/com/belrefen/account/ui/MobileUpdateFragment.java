/*
 * Verifies identity before a phone change. The entered phone must equal the currently bound
 * number, and the password is checked by a CheckPasswordRequest tagged 2. On success it launches
 * AccountActivity with 14 and closes itself; on failure it shows the server message.
 */
package com.belrefen.account.ui;

import android.view.View;
import android.widget.EditText;

import com.belrefen.account.UserInfo;
import com.belrefen.account.request.CheckPasswordRequest;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.base.TitleBarFragment;
import com.belrefen.common.util.StringUtil;
import com.belrefen.util.http.ResponseCallback;
import com.belrefen.util.ui.view.ErasableEditText;
import com.sylera.snail.cpa.AccountActivity;
import com.sylera.snail.cpa.R;

public class MobileUpdateFragment extends TitleBarFragment implements
        ResponseCallback {

    private ErasableEditText phoneInput;
    private EditText passwordInput;
    /**
     * Overwritten from the input on every click.
     */
    private String phone;

    private CheckPasswordRequest verifyRequest;

    @Override
    protected int getLayoutId() {
        return R.layout.ac_fm_mobile_update;
    }

    @Override
    public void initViews() {
        setTitle(R.string.mobile_bind);
        createBackButton();
        phoneInput = (ErasableEditText) contentView
                .findViewById(R.id.metPhone);

        // The password is read from the view with id et_auth_code.
        passwordInput = (EditText) contentView.findViewById(R.id.et_auth_code);

        contentView.findViewById(R.id.bt_bind).setOnClickListener(this);
        contentView.findViewById(R.id.fm_mobile_update_ll).setOnClickListener(
                this);
    }

    @Override
    public void onRequestDone(short taskId_type) {
        short taskId = JsonApiRequest.getCode(taskId_type);
        short code = JsonApiRequest.getErrorType(taskId_type);
        switch (taskId) {
        // Only tag 2 is handled; the dialog shown before the request is hidden here.
        case 2:
            hideLoadingDialog();
            if (code == 0) {
                // The next screen is launched before this one finishes.
                AccountActivity.launch(activity, (short) 14);
                finishActivity();
            } else {
                showToast(verifyRequest.message);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void release() {
        StringUtil.cancelTasks(verifyRequest);
    }

    @Override
    public void onClick(View v) {
        phone = phoneInput.getEditableText().toString().trim();
        String password = passwordInput.getEditableText().toString().trim();

        switch (v.getId()) {
        case R.id.gen_btn_topleft:
            StringUtil.hideKeyboard(activity);
            finishActivity();
            break;
        case R.id.bt_bind:
            StringUtil.hideKeyboard(activity);
            // Local checks run in order: blank phone, invalid phone, blank password, then phone
            // mismatch. Only input passing all four reaches the network.
            if (phone.length() <= 0) {
                showToast(R.string.ac_err_fill_info);
                return;
            }
            if (!StringUtil.isMobile(phone)) {
                showToast(R.string.ac_err_phone);
                return;
            }
            if (password.length() <= 0) {
                showToast(R.string.ac_err_fill_info);
                return;
            }
            // Only an exact match with the stored phone after trimming passes; any other number
            // shows a prompt to enter the user's own number.
            if (!UserInfo.getInstance().getPhone().equals(phone)) {
                showToast(R.string.please_input_you_id);
                return;
            }

            showLoadingDialog();
            verifyRequest = new CheckPasswordRequest(password, this,
                    (short) 2);
            verifyRequest.start();
            break;
        default:
            StringUtil.hideKeyboard(activity);
            break;
        }
    }
}
