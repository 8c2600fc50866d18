package com.belrefen.account.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.belrefen.account.UserInfo;
import com.belrefen.account.request.ModifyNickNameRequest;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.base.TitleBarFragment;
import com.belrefen.common.util.StringUtil;
import com.belrefen.user.UserStore;
import com.belrefen.util.http.ResponseCallback;
import com.belrefen.util.ui.view.ErasableEditText;
import com.sylera.snail.cpa.R;

/**
 * Edits the nickname and saves it locally once the server accepts it.
 */
public class UpdateNameFragment extends TitleBarFragment implements
        ResponseCallback {

    private ErasableEditText nameInput;
    private ModifyNickNameRequest updateRequest;

    @Override
    protected int getLayoutId() {
        return R.layout.ac_fm_update_name;
    }

    @Override
    public void initViews() {
        // nameInput is assigned in onViewCreated, so this method depends on running after it. The
        // cursor is placed at the end of the current name.
        nameInput.setText(UserInfo.getInstance().getNickname());
        nameInput.setSelection(nameInput.getText().length());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitle(getString(R.string.ac_name));
        createBackButton();

        nameInput = (ErasableEditText) view.findViewById(R.id.et_name);
        view.findViewById(R.id.save).setOnClickListener(this);
        view.findViewById(R.id.fm_update_name_ll).setOnClickListener(this);
    }

    @Override
    public void onRequestDone(short taskId_type) {
        short taskId = JsonApiRequest.getCode(taskId_type);
        short code = JsonApiRequest.getErrorType(taskId_type);
        // The loading dialog is hidden for every task id, before the result is checked.
        hideLoadingDialog();
        switch (taskId) {
        case 1:
            if (updateRequest != null) {
                if (code == 0) {
                    showToast(R.string.update_success);
                    // The nickname stored is the one carried by the request, not the current field
                    // text, so edits made while waiting are not saved.
                    UserInfo.getInstance().setNickname(updateRequest.nickname);
                    UserStore.saveUser(activity, UserInfo.getInstance()); // 保存用户信息

                    finishActivity();
                } else {
                    showToast(updateRequest.message);
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.gen_btn_topleft:// finish
            StringUtil.hideKeyboard(activity);
            finishActivity();
            break;
        case R.id.save:
            StringUtil.hideKeyboard(activity);
            String name = nameInput.getText().toString().trim();
            // Nicknames must be 2 to 12 characters after trimming, the same range used at
            // registration.
            if (TextUtils.isEmpty(name) || name.length() < 2
                    || name.length() > 12) {
                showToast(R.string.ac_err_username);
            } else {
                showLoadingDialog();
                updateRequest = new ModifyNickNameRequest(name, this,
                        (short) 1);
                updateRequest.start();
            }
            break;
        default:
            StringUtil.hideKeyboard(activity);
            break;
        }
    }

}
