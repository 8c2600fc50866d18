package com.belrefen.account.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrefen.account.UserInfo;
import com.belrefen.account.request.ModifyAvatarRequest;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.base.TitleBarFragment;
import com.belrefen.common.util.StringUtil;
import com.belrefen.user.UserStore;
import com.belrefen.util.http.ResponseCallback;
import com.bumptech.glide.Glide;
import com.sylera.snail.cpa.AccountActivity;
import com.sylera.snail.cpa.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 个人资料 (AccountActivity 16): 头像上传, 昵称/密码/手机号修改入口
 */
public class ProfileFragment extends TitleBarFragment implements ResponseCallback {

    /**
     * Request code for the image picker; onActivityResult ignores any other code.
     */
    private static final int PICK_AVATAR = 1;

    private ImageView avatarView;
    private TextView nicknameView, phoneView;
    private ModifyAvatarRequest avatarRequest;

    @Override
    protected int getLayoutId() {
        return R.layout.ac_fm_profile;
    }

    @Override
    public void initViews() {
        setTitle(R.string.ac_profile);
        createBackButton();
        avatarView = (ImageView) contentView.findViewById(R.id.ac_iv_avatar);
        nicknameView = (TextView) contentView.findViewById(R.id.ac_tv_nickname);
        phoneView = (TextView) contentView.findViewById(R.id.ac_tv_phone);
        contentView.findViewById(R.id.ac_rl_avatar).setOnClickListener(this);
        contentView.findViewById(R.id.ac_rl_nickname).setOnClickListener(this);
        contentView.findViewById(R.id.ac_rl_password).setOnClickListener(this);
        contentView.findViewById(R.id.ac_rl_phone).setOnClickListener(this);
        showUser();
    }

    private void showUser() {
        UserInfo user = UserInfo.getInstance();
        nicknameView.setText(user.getNickname());
        phoneView.setText(user.getPhone());
        Glide.with(this).load(user.getHeadUrl())
                .placeholder(R.drawable.ac_default_avatar).into(avatarView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped if views are not yet set up. Otherwise it redraws on return, so changes made on
        // the screens launched from onClick appear.
        if (nicknameView != null) {
            showUser();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other requests, cancelled picks and results without a content uri.
        if (requestCode != PICK_AVATAR || resultCode != Activity.RESULT_OK
                || data == null || data.getData() == null) {
            return;
        }
        // The whole image is read into memory. A null result means reading failed and only a toast
        // is shown.
        byte[] bytes = readBytes(data.getData());
        if (bytes != null) {
            showLoadingDialog();
            avatarRequest = new ModifyAvatarRequest(this, (short) 1, bytes);
            avatarRequest.start();
        } else {
            showToast(R.string.ac_err_avatar);
        }
    }

    /**
     * Copies the content uri into a byte array in 8 KB chunks. Any exception, including an
     * unreadable uri, returns null.
     */
    private byte[] readBytes(Uri uri) {
        try {
            InputStream in = activity.getContentResolver().openInputStream(uri);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Stops when read returns 0 or -1.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onRequestDone(short taskId_type) {
        short taskId = JsonApiRequest.getCode(taskId_type);
        short code = JsonApiRequest.getErrorType(taskId_type);
        // Only task 1 is handled, and only while a request object exists.
        if (taskId == 1 && avatarRequest != null) {
            hideLoadingDialog();
            if (code == 0) {
                showToast(R.string.update_success);
                // The new url is set on the shared user and persisted before redrawing, so other
                // screens and later launches see it.
                UserInfo.getInstance().setHeadUrl(avatarRequest.avatarUrl);
                UserStore.saveUser(activity, UserInfo.getInstance());
                showUser();
            } else {
                showToast(avatarRequest.message);
            }
        }
    }

    @Override
    public void release() {
        StringUtil.cancelTasks(avatarRequest);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.gen_btn_topleft) {
            finishActivity();
        } else if (id == R.id.ac_rl_avatar) {
            Intent it = new Intent(Intent.ACTION_GET_CONTENT);
            it.setType("image/*");
            startActivityForResult(it, PICK_AVATAR);
        } else if (id == R.id.ac_rl_nickname) {
            // The number selects which AccountActivity screen opens: 11 nickname, 12 password, 13
            // phone, matching the rows clicked.
            AccountActivity.launch(activity, (short) 11);
        } else if (id == R.id.ac_rl_password) {
            AccountActivity.launch(activity, (short) 12);
        } else if (id == R.id.ac_rl_phone) {
            AccountActivity.launch(activity, (short) 13);
        }
    }
}
