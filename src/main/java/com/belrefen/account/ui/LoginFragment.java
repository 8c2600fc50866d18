/*
 * Handles login and registration on one screen, switched by two radio buttons that change which
 * inputs are visible and what passwordInput holds: a password in login mode, an SMS code in
 * register mode. onClick validates input and starts requests tagged 7 (send code), 1 (login) or 8
 * (register), and onRequestDone unpacks each reply and routes on that tag. A successful login or
 * registration goes through saveLoginUser, which updates the user, starts a GUID request and
 * resets ten CheckThrottle entries before the screen closes. A 60-second CountDown controls the
 * send-code button, and codeSessionId links the send-code reply to the later registration.
 */
package com.belrefen.account.ui;

import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belrefen.account.UserInfo;
import com.belrefen.account.request.GetUserGuidRequest;
import com.belrefen.account.request.LoginRequest;
import com.belrefen.account.request.RegisterRequest;
import com.belrefen.account.request.SendMessageRequest;
import com.belrefen.common.base.BaseFragment;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.AnalyticsUtil;
import com.belrefen.common.util.StringUtil;
import com.belrefen.home.main.FloatPlayerWindow;
import com.belrefen.home.main.PushMessageCache;
import com.belrefen.user.UserStore;
import com.belrefen.util.CheckThrottle;
import com.belrefen.util.http.ResponseCallback;
import com.belrefen.util.ui.view.ErasableEditText;
import com.sylera.snail.cpa.AccountActivity;
import com.sylera.snail.cpa.CourseActivity;
import com.sylera.snail.cpa.R;
import com.umeng.message.PushAgent;

public class LoginFragment extends BaseFragment implements View.OnClickListener,
        ResponseCallback {

    private View line1View, line2View;
    private RadioButton loginRadio, registerRadio;
    private TextView sendCodeView, agreementView, forgetPasswordView;
    private ErasableEditText phoneInput;
    private EditText passwordInput, nameInput, registerPasswordInput;

    private SendMessageRequest sendCodeRequest;
    private RegisterRequest registerRequest;
    protected LoginRequest loginRequest;
    /**
     * codeSessionId is set only by a successful send-code reply and is required before
     * registering. loginPhone and registerPhone hold phone text captured when the radio buttons
     * are clicked.
     */
    private String codeSessionId, loginPhone, registerPhone;
    private CountDown countDownTimer;

    private void cancelCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Eleven characters are treated as a complete phone, so focus moves on to the password.
     * Otherwise the phone field keeps focus with the cursor at the end, e.g. "1380013" leaves the
     * cursor at position 7.
     */
    private void focusInput() {
        int len = phoneInput.getText().length();
        if (len == 11) {
            passwordInput.requestFocus();
        } else {
            phoneInput.requestFocus();
            phoneInput.setSelection(len);
        }
    }

    /**
     * 登录成功后操作
     * 
     * @param user
     */
    private void saveLoginUser(UserInfo user) {
        // If the floating player is showing, showWindow(false) is called before the user data
        // changes.
        if (FloatPlayerWindow.getInstance().isShowing()) {
            FloatPlayerWindow.getInstance().showWindow(false);
        }
        UserInfo.getInstance().update(activity, user);
        // The request is not given this fragment, so its reply never reaches onRequestDone here.
        new GetUserGuidRequest(null, (short) 0).start();
        // 重置各列表的刷新记录
        CheckThrottle.getInstance().setLastCheckTime(0, false);
        // Together with the call above, these calls reset every id from 0 through 9 exactly once,
        // each with false.
        CheckThrottle.getInstance().setLastCheckTime(2, false);
        CheckThrottle.getInstance().setLastCheckTime(3, false);
        CheckThrottle.getInstance().setLastCheckTime(1, false);
        CheckThrottle.getInstance().setLastCheckTime(4, false);
        CheckThrottle.getInstance().setLastCheckTime(7, false);
        CheckThrottle.getInstance().setLastCheckTime(5, false);
        CheckThrottle.getInstance().setLastCheckTime(6, false);
        CheckThrottle.getInstance().setLastCheckTime(8, false);
        CheckThrottle.getInstance().setLastCheckTime(9, false);
    }

    private void register(String phone, String auth_code, String uname,
            String pass) {
        // The dialog shown here is hidden in the tag-8 branch of onRequestDone.
        showLoadingDialog();
        // The device id and the codeSessionId from the earlier send-code step are sent with the
        // registration, and tag 8 routes the reply.
        registerRequest = new RegisterRequest(phone, auth_code, uname, pass,
                StringUtil.getDeviceId(activity), codeSessionId, this, (short) 8);

        // The push registration id is attached as the device token before the request starts, so
        // the server receives it with the registration.
        registerRequest.setDeviceTokens(PushAgent.getInstance(activity)
                .getRegistrationId());
        registerRequest.start();
    }

    /**
     * passwordInput is shared by both modes. It becomes a masked text password for login and a
     * numeric field for the SMS code when registering. It is cleared first so text typed in one
     * mode is not submitted as the other. The forgot-password link shows only in login mode; the
     * separator lines, send-code button, agreement, name field and register password field show
     * only in register mode.
     */
    private void switchMode(boolean isLogin) {
        focusInput();
        passwordInput.setText("");
        passwordInput.setInputType(isLogin ? InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_NUMBER);
        passwordInput.setHint(isLogin ? getResources().getString(R.string.ac_input_passwd)
                : getResources().getString(R.string.ac_input_code));
        forgetPasswordView.setVisibility(isLogin ? View.VISIBLE : View.GONE);

        line1View.setVisibility(isLogin ? View.GONE : View.VISIBLE);
        line2View.setVisibility(isLogin ? View.GONE : View.VISIBLE);
        sendCodeView.setVisibility(isLogin ? View.GONE : View.VISIBLE);
        agreementView.setVisibility(isLogin ? View.GONE : View.VISIBLE);
        nameInput.setVisibility(isLogin ? View.GONE : View.VISIBLE);
        registerPasswordInput.setVisibility(isLogin ? View.GONE
                : View.VISIBLE);
    }

    private void recordAccountEvent(String event) {
        AnalyticsUtil.recordAccountStats(activity, event);
    }

    /**
     * 发送短信
     * 
     * @param phone
     */
    private void sendAuthCode(String phone) {
        sendCodeView.setEnabled(false);
        countDownTimer = new CountDown(60 * 1000, 1000);
        countDownTimer.start();
        // Tag 7 is what onRequestDone's first case matches to recognise this reply.
        sendCodeRequest = new SendMessageRequest(phone, 1, this, (short) 7);
        sendCodeRequest.start();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ac_fm_login;
    }

    @Override
    public void initViews() {
        super.initViews();
        // On API 19 and above the status bar is made translucent. The top spacer is then sized to
        // the status bar height so content starts below it.
        if (Build.VERSION.SDK_INT >= 19) {
            activity.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            View view = rootView.findViewById(R.id.Login_view_top);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    getStatusBarHeight());
            view.setLayoutParams(params);
        }
        phoneInput = (ErasableEditText) rootView
                .findViewById(R.id.login_input_phone);
        passwordInput = (EditText) rootView
                .findViewById(R.id.login_input_password);
        nameInput = (EditText) rootView.findViewById(R.id.register_input_name);
        registerPasswordInput = (EditText) rootView
                .findViewById(R.id.register_set_password);

        line1View = rootView.findViewById(R.id.view_line1);
        line2View = rootView.findViewById(R.id.view_line2);
        sendCodeView = (TextView) rootView
                .findViewById(R.id.register_btn_get_test_code);
        agreementView = (TextView) rootView
                .findViewById(R.id.register_user_agreement);
        forgetPasswordView = (TextView) rootView
                .findViewById(R.id.login_forget_password);
        registerRadio = (RadioButton) rootView.findViewById(R.id.register_btn);
        loginRadio = (RadioButton) rootView.findViewById(R.id.login_btn);
        ImageView bt_ok = (ImageView) rootView.findViewById(R.id.btn_ok);

        sendCodeView.setOnClickListener(this);
        agreementView.setOnClickListener(this);
        forgetPasswordView.setOnClickListener(this);
        registerRadio.setOnClickListener(this);
        loginRadio.setOnClickListener(this);
        sendCodeView.setOnClickListener(this);
        bt_ok.setOnClickListener(this);
        rootView.findViewById(R.id.fm_login_ll).setOnClickListener(this);
        // The third-party login UI is added as a child fragment into the login_fl_third_party
        // container.
        getChildFragmentManager().beginTransaction().add(R.id.login_fl_third_party, new ThirdPartyLoginFragment())
                .commit();

        // Any stored phone is prefilled, and focusInput then moves focus to the password field if
        // it is 11 characters long.
        String historyMobile = UserStore.getPhone(activity);
        if (!TextUtils.isEmpty(historyMobile)) {
            phoneInput.setText(historyMobile);
        }
        focusInput();
        // The floating player is hidden while this screen is set up; saveLoginUser and canGoBack
        // each call showWindow(false) on it if it is showing.
        if (FloatPlayerWindow.getInstance().isShowing()) {
            FloatPlayerWindow.getInstance().hideWindow();
        }
    }

    /**
     * 登陆
     * 
     * @param phone
     * @param password
     */
    protected void login(final String phone, final String password) {
        // The dialog is hidden in the tag-1 branch of onRequestDone.
        showLoadingDialog();
        loginRequest = new LoginRequest(phone, password,
                StringUtil.getDeviceId(activity), this, (short) 1);
        loginRequest.setDeviceTokens(PushAgent.getInstance(activity)
                .getRegistrationId());
        loginRequest.start();
    }

    @Override
    public void onRequestDone(short taskId_type) {
        // The flag is cleared for every reply, whatever its tag, before routing.
        AccountActivity.isRequesting = false;
        short taskId = JsonApiRequest.getCode(taskId_type);
        short code = JsonApiRequest.getErrorType(taskId_type);
        switch (taskId) {
        case 7:
            if (sendCodeRequest != null) {
                if (code == 0) {
                    showToast(R.string.send_code_success);
                    codeSessionId = sendCodeRequest.getSessionId();
                } else {
                    showToast(sendCodeRequest.message);
                    sendCodeView.setText(R.string.ac_send_code);
                    sendCodeView.setEnabled(true);
                    cancelCountDown();
                }
            }
            break;
        case 1:
            hideLoadingDialog();
            if (loginRequest != null) {
                switch (code) {
                case 0:
                    // The read flag is set on any error-free login reply, before the returned user
                    // is checked.
                    PushMessageCache.getInstance().read = true;
                    UserInfo user = loginRequest.getUser();
                    // A success code without a user object is treated as a login error, and the
                    // screen stays open.
                    if (user != null) {
                        saveLoginUser(user);
                        finishActivity();
                    } else {
                        showToast(R.string.ac_err_login);
                    }
                    break;
                default:
                    showToast(loginRequest.message);
                    break;
                }
            }
            break;
        case 8:
            hideLoadingDialog();
            if (registerRequest != null) {
                if (code == 0) {
                    UserInfo user = registerRequest.getUser();
                    if (user != null) {
                        saveLoginUser(user);

                        // After a registration, the user is saved first. Then AccountActivity is
                        // opened with KEY 16 and the from_regist flag, the coupon hint is shown,
                        // CourseActivity is launched with 610, and finally this screen closes.
                        Intent it = new Intent();
                        it.putExtra("KEY", (short) 16);
                        it.putExtra("from_regist", true);
                        it.setClass(activity, AccountActivity.class);
                        startActivity(it);

                        showToast(R.string.ac_hint_send_coupon);
                        CourseActivity.launch(activity, (short) 610);
                        finishActivity();
                    } else {
                        showToast(R.string.ac_err_register);
                    }
                } else {
                    showToast(registerRequest.message);
                }
            }
            break;
        // Replies with any other tag only hide the loading dialog.
        default:
            hideLoadingDialog();
            break;
        }
    }

    @Override
    public boolean canGoBack() {
        if (FloatPlayerWindow.getInstance().isShowing()) {
            FloatPlayerWindow.getInstance().showWindow(false);
        }
        return super.canGoBack();
    }

    @Override
    public void release() {
        // All three requests and the timer are cancelled so no reply or tick reaches this fragment
        // after release.
        StringUtil.cancelTasks(loginRequest, sendCodeRequest, registerRequest);
        cancelCountDown();
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        switch (vid) {
        // Clicking login saves the current field text into loginPhone, then puts registerPhone
        // into the field if it is non-empty. The register button does the reverse with the two
        // fields.
        case R.id.login_btn:
            if (phoneInput.getText() != null) {
                loginPhone = phoneInput.getText().toString();
            }
            if (!StringUtil.isEmpty(registerPhone)) {
                phoneInput.setText(registerPhone);
            }
            switchMode(true);
            break;
        case R.id.register_btn:
            if (phoneInput.getText() != null) {
                registerPhone = phoneInput.getText().toString();
            }
            if (!StringUtil.isEmpty(loginPhone)) {
                phoneInput.setText(loginPhone);
            }
            switchMode(false);
            break;
        case R.id.register_btn_get_test_code:
            String phone = phoneInput.getText().toString().trim();
            if (!StringUtil.isMobile(phone)) {
                showToast(R.string.ac_err_phone);
                return;
            }
            sendAuthCode(phone);
            break;
        case R.id.login_forget_password:
            AccountActivity.launch(activity, (short) 3);
            break;
        case R.id.register_user_agreement:
            PushMessageCache.getInstance().clicked = true;
            AccountActivity.launch(activity, (short) 20);
            break;
        case R.id.btn_ok:
            // The checked state of the login radio decides which form is submitted; anything else
            // is handled as registration.
            if (loginRadio.isChecked()) {
                if (phoneInput.getText() == null
                        || passwordInput.getText() == null) {
                    break;
                }
                String p_phone = phoneInput.getText().toString().trim();
                String p_password = passwordInput.getText().toString().trim();
                // Login only requires a non-empty phone, not a valid mobile number. The trimmed
                // password must be 6 to 16 characters, so a 17-character password shows the
                // password error.
                if (TextUtils.isEmpty(p_phone)) {
                    showToast(R.string.ac_err_no_id);
                } else if (TextUtils.isEmpty(p_password)
                        || p_password.length() < 6 || p_password.length() > 16) {
                    showToast(R.string.ac_err_passwd);
                } else {
                    recordAccountEvent("login");
                    login(p_phone, p_password);
                }
            } else {
                if (phoneInput.getText() == null
                        || passwordInput.getText() == null
                        || nameInput.getText() == null
                        || registerPasswordInput.getText() == null) {
                    break;
                }
                String phone1 = phoneInput.getText().toString().trim();
                // In register mode passwordInput holds the SMS code, not a password.
                String auth_code = passwordInput.getText().toString().trim();
                String uname = nameInput.getText().toString().trim();
                String pass = registerPasswordInput.getText().toString().trim();
                // Registration checks run in order: password length 6 to 16, valid mobile,
                // non-empty code, name 2 to 12 characters, then session id. For example, name "a"
                // with everything else valid stops at the username error.
                if (pass.length() < 6 || pass.length() > 16) {
                    showToast(R.string.ac_err_passwd);
                } else if (!StringUtil.isMobile(phone1)) {
                    showToast(R.string.ac_err_phone);
                } else if (TextUtils.isEmpty(auth_code)) {
                    showToast(R.string.ac_err_code);
                } else if (TextUtils.isEmpty(uname) || uname.length() < 2
                        || uname.length() > 12) {
                    showToast(R.string.ac_err_username);
                } else if (StringUtil.isEmpty(codeSessionId)) {
                    showToast(R.string.ac_please_obtain_code);
                } else {
                    recordAccountEvent("register");
                    register(phone1, auth_code, uname, pass);
                }
            }
            break;
        default:
            // Other registered views, such as the root layout, only hide the keyboard.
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
            sendCodeView.setText(R.string.ac_send_code);
            sendCodeView.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 30,500 ms remaining shows 30.
            int seconds = (int) (millisUntilFinished / 1000);
            sendCodeView.setText(getString(R.string.ac_send_code_count, seconds));
        }
    }
}
