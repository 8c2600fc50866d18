/*
 * Resets a forgotten password in two network round trips. The first sends an SMS code to the
 * entered phone under tag 256. The second submits the phone, the code, the new password and the
 * session id returned by the first step under tag 512. onClick validates input and starts the
 * requests, and onRequestDone unpacks each reply and routes on its tag. A 60-second CountDown
 * keeps the send button disabled and relabelled until it finishes, the send fails, or release
 * runs.
 */
package com.belrefen.account.ui;

import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrefen.account.request.ForgetPasswordRequest;
import com.belrefen.account.request.SendMessageRequest;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.base.TitleBarFragment;
import com.belrefen.common.util.AnalyticsUtil;
import com.belrefen.common.util.StringUtil;
import com.belrefen.util.http.ResponseCallback;
import com.belrefen.util.ui.view.ErasableEditText;
import com.sylera.snail.cpa.R;

public class ForgetPasswordFragment extends TitleBarFragment implements
        View.OnClickListener, ResponseCallback {
    /**
     * Set only by a successful send-code reply; the reset branch of onClick refuses to submit
     * while it is empty, so the user has to request a code first.
     */
    private String codeSessionId;

    private ErasableEditText etPhone;
    private EditText et_msg, et_new_pass, et_Confirm_pass;
    private TextView send_mobile_authcode;
    private ForgetPasswordRequest rePassRequest;
    private SendMessageRequest authCodeRequest;
    private CountDown countdown;

    /**
     * The null guard covers release or a failed send happening before any timer was ever created.
     */
    private void cancelCountDown() {
        if (countdown != null) {
            countdown.cancel();
        }
    }

    /**
     * 发送短信
     * 
     * @param phone
     */
    private void sendAuthCode(String phone) {
        // The button is disabled before the timer and request start, so a second tap within the 60
        // seconds cannot start another timer and request; onFinish or a failed reply enables it
        // again.
        send_mobile_authcode.setEnabled(false);
        // 60 * 1000 ms total with 1000 ms ticks, so the label counts down roughly from 59 or 60 to
        // 1 before onFinish restores the text.
        countdown = new CountDown(60 * 1000, 1000);
        countdown.start();
        // The short 256 is the tag that onRequestDone matches in its first case to recognise this
        // reply.
        authCodeRequest = new SendMessageRequest(phone, 2, this,
                (short) 256);
        authCodeRequest.start();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ac_fm_forget_pass;
    }

    @Override
    public void initViews() {
        setTitle(R.string.ac_forget_passwd);
        createBackButton();
        etPhone = (ErasableEditText) contentView.findViewById(R.id.et_mobile);
        et_msg = (EditText) contentView.findViewById(R.id.et_msg);
        et_new_pass = (EditText) contentView.findViewById(R.id.et_new_pass);
        et_Confirm_pass = (EditText) contentView
                .findViewById(R.id.et_Confirm_pass);

        ImageView bt_ok = (ImageView) contentView.findViewById(R.id.bt_ok);
        bt_ok.setOnClickListener(this);

        send_mobile_authcode = (TextView) contentView
                .findViewById(R.id.send_mobile_authcode);
        send_mobile_authcode.setOnClickListener(this);

        contentView.findViewById(R.id.fm_froget_pass_ll).setOnClickListener(
                this);
    }

    @Override
    public void onRequestDone(short taskId_type) {
        // The single short carries both the request tag and its error type; JsonApiRequest splits
        // them, and an error type of 0 is treated as success below.
        short taskId = JsonApiRequest.getCode(taskId_type);
        short code = JsonApiRequest.getErrorType(taskId_type);
        switch (taskId) {
        case 256:
            if (authCodeRequest != null) {
                if (code == 0) {
                    showToast(R.string.send_code_success);
                    codeSessionId = authCodeRequest.getSessionId();
                } else {
                    showToast(authCodeRequest.message);
                    send_mobile_authcode.setText(R.string.ac_send_code);
                    send_mobile_authcode.setEnabled(true);
                    cancelCountDown();
                }
            }
            break;
        case 512:
            // The loading dialog is shown only before the reset request in onClick, so only this
            // branch hides it.
            hideLoadingDialog();
            // The server message is shown whether or not the reset worked; only error type 0
            // closes the screen.
            showToast(rePassRequest.message);
            if (code == 0) {
                finishActivity();
            }
            break;
        // Any tag other than 256 or 512 is reported as a network error.
        default:
            showToast(R.string.gen_network_error);
            break;
        }
    }

    @Override
    public void release() {
        // Stopping the timer keeps onTick and onFinish from updating the button after the fragment
        // is released.
        cancelCountDown();
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        switch (vid) {
        case R.id.send_mobile_authcode:
            String phone = etPhone.getText().toString().trim();
            if (StringUtil.isMobile(phone)) {
                sendAuthCode(phone);
            } else {
                showToast(R.string.ac_err_phone);
            }
            break;
        case R.id.bt_ok:
            String phone1 = etPhone.getText().toString().trim();
            String auth_msg = et_msg.getText().toString().trim();
            String new_pass = et_new_pass.getText().toString().trim();
            String confirm_pass = et_Confirm_pass.getText().toString().trim();

            // The checks run in order and the first failure shows its toast and sends nothing. For
            // example, a valid phone and code with new password "abc12" (5 characters after trim)
            // stops at the password check.
            if (!StringUtil.isMobile(phone1)) {
                showToast(R.string.ac_err_phone);
            } else if (TextUtils.isEmpty(auth_msg)) {
                showToast(R.string.ac_err_code);
            } else if (TextUtils.isEmpty(new_pass) || new_pass.length() < 6) {
                showToast(R.string.ac_err_passwd);
            } else if (!new_pass.equals(confirm_pass)) {
                showToast(R.string.two_pass_differ);
            } else if (StringUtil.isEmpty(codeSessionId)) {
                showToast(R.string.ac_please_obtain_code);
            } else {
                AnalyticsUtil.recordAccountStats(activity, "findPassword");
                showLoadingDialog();
                rePassRequest = new ForgetPasswordRequest(activity, phone1,
                        auth_msg, new_pass, codeSessionId, this,
                        (short) 512);
                rePassRequest.start();
            }
            break;
        case R.id.gen_btn_topleft:
            StringUtil.hideKeyboard(activity);
            finishActivity();
            break;
        // Any other registered view, such as the root layout set up in initViews, only hides the
        // keyboard.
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
            send_mobile_authcode.setText(R.string.ac_send_code);
            send_mobile_authcode.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 59,999 ms remaining is shown as 59.
            int seconds = (int) (millisUntilFinished / 1000);
            send_mobile_authcode.setText(getString(R.string.ac_send_code_count,
                    seconds));
        }
    }

}
