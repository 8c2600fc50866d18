/*
 * Changes the user's bound phone number. It sends an SMS code to the new number under tag 1, then
 * submits the number, the code and the returned session id in a ModifyPhoneRequest under tag 2. On
 * success the new number is written into the UserInfo singleton and saved through UserStore before
 * the screen closes. The phone field is re-read on every click and used by the success handler, so
 * the number saved is the input as of the most recent click. A 60-second CountDown keeps the send
 * button disabled between sends unless a send fails.
 */
package com.belrefen.account.ui;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belrefen.account.UserInfo;
import com.belrefen.account.request.ModifyPhoneRequest;
import com.belrefen.account.request.SendMessageRequest;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.base.TitleBarFragment;
import com.belrefen.common.util.StringUtil;
import com.belrefen.user.UserStore;
import com.belrefen.util.http.ResponseCallback;
import com.belrefen.util.ui.view.ErasableEditText;
import com.sylera.snail.cpa.R;

public class MobileUpdateConfirmFragment extends TitleBarFragment implements
        ResponseCallback {

    private Button sendCodeButton;
    private ErasableEditText phoneInput;
    private EditText authCodeInput;
    /**
     * codeSessionId comes only from a successful send-code reply and is required before binding.
     * phone is overwritten on each click and is what gets saved on success.
     */
    private String codeSessionId, phone;
    private CountDown countDownTimer;
    private SendMessageRequest sendCodeRequest;
    private ModifyPhoneRequest bindRequest;

    private void cancelCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    private void sendAuthCode(String phone) {
        // Disabling before the timer starts blocks repeat sends during the 60 seconds; onFinish or
        // a failed reply enables the button again.
        sendCodeButton.setEnabled(false);
        countDownTimer = new CountDown(60 * 1000, 1000);
        countDownTimer.start();

        // Tag 1 is what onRequestDone's first case matches to recognise this reply.
        sendCodeRequest = new SendMessageRequest(phone, 1, this,
                (short) 1);
        sendCodeRequest.start();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ac_fm_mobile_update_confirm;
    }

    @Override
    public void initViews() {
        setTitle(R.string.mobile_update_confirm_title);
        createBackButton();
        phoneInput = (ErasableEditText) contentView
                .findViewById(R.id.metPhone);

        authCodeInput = (EditText) contentView.findViewById(R.id.et_auth_code);
        sendCodeButton = (Button) contentView.findViewById(R.id.bt_send_code);
        sendCodeButton.setOnClickListener(this);

        contentView.findViewById(R.id.bt_bind).setOnClickListener(this);
        contentView.findViewById(R.id.fm_mobile_update_confirm_ll)
                .setOnClickListener(this);
    }

    @Override
    public void onRequestDone(short taskId_type) {
        short taskId = JsonApiRequest.getCode(taskId_type);
        short code = JsonApiRequest.getErrorType(taskId_type);
        switch (taskId) {
        case 1:
            if (sendCodeRequest != null) {
                if (code == 0) {
                    showToast(R.string.send_code_success);
                    codeSessionId = sendCodeRequest.getSessionId();
                } else {
                    // On failure the button is reset and the timer stopped so the user can retry
                    // immediately.
                    showToast(sendCodeRequest.message);
                    sendCodeButton.setText(R.string.ac_send_code);
                    sendCodeButton.setEnabled(true);
                    cancelCountDown();
                }
            }
            break;
        case 2:
            // The dialog is shown only before the bind request, so only this branch hides it.
            hideLoadingDialog();
            if (bindRequest != null) {
                if (code == 0) {
                    showToast(R.string.update_phone_success);
                    // The singleton is updated before UserStore.saveUser so the stored copy
                    // carries the new number.
                    UserInfo info = UserInfo.getInstance();
                    info.setPhone(phone);
                    UserStore.saveUser(activity, info); // 保存用户信息

                    finishActivity();
                } else {
                    showToast(bindRequest.message);
                }
            }
            break;
        // Replies with other tags are ignored.
        default:
            break;
        }
    }

    @Override
    public void release() {
        StringUtil.cancelTasks(sendCodeRequest, bindRequest);
        cancelCountDown();
    }

    @Override
    public void onClick(View v) {
        // Read before the switch, so every click, including back and the root layout, refreshes
        // phone.
        phone = phoneInput.getEditableText().toString().trim();
        String code = authCodeInput.getEditableText().toString().trim();

        switch (v.getId()) {
        case R.id.gen_btn_topleft:
            StringUtil.hideKeyboard(activity);
            finishActivity();
            break;
        case R.id.bt_send_code:
            if (!StringUtil.isMobile(phone)) {
                showToast(R.string.ac_err_phone);
                return;
            }
            // A number equal to the currently bound one is rejected; this comparison relies on
            // getPhone() returning a non-null value.
            if (UserInfo.getInstance().getPhone().equals(phone)) {
                showToast(R.string.ac_new_phone);
                return;
            }
            sendAuthCode(phone);
            break;
        case R.id.bt_bind:
            StringUtil.hideKeyboard(activity);
            // The blank check comes before isMobile, so an empty field gets the fill-info message
            // rather than the invalid-phone message.
            if (phone.length() <= 0) {
                showToast(R.string.ac_err_fill_info);
                return;
            }
            if (!StringUtil.isMobile(phone)) {
                showToast(R.string.ac_err_phone);
                return;
            }
            if (code.length() <= 0) {
                showToast(R.string.ac_err_fill_info);
                return;
            }
            // Binding needs a session id from a successful send; without one the user is asked to
            // request a code.
            if (StringUtil.isEmpty(codeSessionId)) {
                showToast(R.string.ac_please_obtain_code);
                return;
            }
            // The dialog is hidden in the tag-2 branch of onRequestDone.
            showLoadingDialog();
            bindRequest = new ModifyPhoneRequest(phone, code, codeSessionId, this,
                    (short) 2);
            bindRequest.start();
            break;
        default:
            StringUtil.hideKeyboard(activity);
            break;
        }
    }

    private class CountDown extends CountDownTimer {

        public CountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            sendCodeButton.setText(R.string.ac_send_code);
            sendCodeButton.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            int seconds = (int) (millisUntilFinished / 1000);
            sendCodeButton.setText(getString(R.string.ac_send_code_count, seconds));
        }
    }
}
