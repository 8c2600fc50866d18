package com.belrefen.account.ui;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belrefen.account.UserInfo;
import com.belrefen.account.request.GetUserGuidRequest;
import com.belrefen.account.request.OtherBindLoginRequest;
import com.belrefen.account.request.SendMessageRequest;
import com.belrefen.account.request.UserExistRequest;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.base.TitleBarFragment;
import com.belrefen.common.util.StringUtil;
import com.belrefen.util.CheckThrottle;
import com.belrefen.util.http.ResponseCallback;
import com.belrefen.util.ui.view.ErasableEditText;
import com.sylera.snail.cpa.R;
import com.umeng.message.PushAgent;

/**
 * 第三方账号绑定手机号 (AccountActivity 23), 由 ThirdPartyLoginFragment 传入 type / openId / nickname
 */
public class AccountBindFragment extends TitleBarFragment implements ResponseCallback {

    private ErasableEditText phoneInput;
    private EditText codeInput, passwordInput;
    private TextView sendCodeView;
    private CountDownTimer countDown;

    private SendMessageRequest sendCodeRequest;
    private UserExistRequest existRequest;
    private OtherBindLoginRequest bindRequest;
    private String codeSessionId;

    @Override
    protected int getLayoutId() {
        return R.layout.ac_fm_bind;
    }

    @Override
    public void initViews() {
        setTitle(R.string.ac_bind_title);
        createBackButton();
        phoneInput = (ErasableEditText) contentView.findViewById(R.id.et_bind_phone);
        codeInput = (EditText) contentView.findViewById(R.id.et_bind_code);
        passwordInput = (EditText) contentView.findViewById(R.id.et_bind_password);
        sendCodeView = (TextView) contentView.findViewById(R.id.tv_bind_send_code);
        sendCodeView.setOnClickListener(this);
        contentView.findViewById(R.id.bt_bind).setOnClickListener(this);
        contentView.findViewById(R.id.fm_bind_ll).setOnClickListener(this);
    }

    @Override
    public void onRequestDone(short taskId_type) {
        // The packed value holds the task code and the result. The task code is the last
        // constructor argument of each request started in onClick: 1 sends the code, 2 checks
        // whether the phone exists, 3 binds.
        short taskId = JsonApiRequest.getCode(taskId_type);
        short code = JsonApiRequest.getErrorType(taskId_type);
        switch (taskId) {
        case 1:
            if (sendCodeRequest != null) {
                if (code == 0) {
                    showToast(R.string.send_code_success);
                    // The session id from a successful send is required for binding. The bind
                    // button refuses to proceed until it is set.
                    codeSessionId = sendCodeRequest.getSessionId();
                } else {
                    showToast(sendCodeRequest.message);
                    // On failure the countdown stops and the button is re-enabled at once, so the
                    // user does not wait out the 60 seconds.
                    resetSendCode();
                }
            }
            break;
        case 2:
            // The hint changes only when the exist check succeeded and returned 1. Any other
            // result leaves the hint as it was.
            if (existRequest != null && code == 0 && existRequest.getValue() == 1) {
                passwordInput.setHint(R.string.ac_err_phone_exist);
            }
            break;
        case 3:
            hideLoadingDialog();
            if (bindRequest != null) {
                UserInfo user = bindRequest.getUser();
                if (code == 0 && user != null) {
                    UserInfo.getInstance().update(activity, user);
                    new GetUserGuidRequest(null, (short) 0).start();
                    // The bound is inclusive, so this clears slots 0 through 9, ten calls in all.
                    for (int i = 0; i <= 9; i++) {
                        CheckThrottle.getInstance().setLastCheckTime(i, false);
                    }
                    finishActivity();
                } else {
                    showToast(bindRequest.message);
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Also runs from the timer's onFinish, so it must work after the timer has already ended.
     */
    private void resetSendCode() {
        if (countDown != null) {
            countDown.cancel();
        }
        sendCodeView.setText(R.string.ac_send_code);
        sendCodeView.setEnabled(true);
    }

    @Override
    public void release() {
        // Cancels whatever requests and timer are still pending, so no callback reaches the views
        // after the fragment is released.
        StringUtil.cancelTasks(sendCodeRequest, existRequest, bindRequest);
        if (countDown != null) {
            countDown.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        // Runs for every click, including the back button.
        StringUtil.hideKeyboard(activity);
        String phone = phoneInput.getText().toString().trim();
        switch (v.getId()) {
        case R.id.gen_btn_topleft:
            finishActivity();
            break;
        case R.id.tv_bind_send_code:
            if (!StringUtil.isMobile(phone)) {
                showToast(R.string.ac_err_phone);
                return;
            }
            // The button stays disabled until resetSendCode, so a second timer cannot start while
            // one is running.
            sendCodeView.setEnabled(false);
            countDown = new CountDownTimer(60 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Shows whole seconds, truncated; 42500 ms shows 42.
                    sendCodeView.setText(getString(R.string.ac_send_code_count,
                            (int) (millisUntilFinished / 1000)));
                }

                @Override
                public void onFinish() {
                    resetSendCode();
                }
            }.start();
            // The exist check and the send run in parallel and may finish in either order. Each
            // updates only its own part of the screen.
            existRequest = new UserExistRequest(phone, this, (short) 2);
            existRequest.start();
            sendCodeRequest = new SendMessageRequest(phone, 1, this, (short) 1);
            sendCodeRequest.start();
            break;
        case R.id.bt_bind:
            String code = codeInput.getText().toString().trim();
            String password = passwordInput.getText().toString().trim();
            if (!StringUtil.isMobile(phone)) {
                showToast(R.string.ac_err_phone);
            } else if (StringUtil.isEmpty(code)) {
                showToast(R.string.ac_err_code);
            } else if (password.length() < 6 || password.length() > 16) {
                showToast(R.string.ac_err_passwd);
            } else if (StringUtil.isEmpty(codeSessionId)) {
                showToast(R.string.ac_please_obtain_code);
            } else {
                showLoadingDialog();
                // type, openId and nickname come from the launching intent; type is 0 when the
                // extra is missing.
                bindRequest = new OtherBindLoginRequest(
                        activity.getIntent().getIntExtra("type", 0), activity,
                        phone, password, code, codeSessionId,
                        activity.getIntent().getStringExtra("openId"),
                        activity.getIntent().getStringExtra("nickname"), this,
                        (short) 3);
                bindRequest.setDeviceTokens(PushAgent.getInstance(activity)
                        .getRegistrationId());
                bindRequest.start();
            }
            break;
        default:
            break;
        }
    }
}
