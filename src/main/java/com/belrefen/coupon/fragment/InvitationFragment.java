/*
 * Invitation screen built from the CouponDetail left in CouponManager. It shows the rules text,
 * the user's invitation code in six boxes, and share targets. onResume chooses between showing the
 * code and showing a login button. A missing guid is fetched with GetUserGuidRequest under id 90,
 * and the result comes back through onRequestDone. Sharing writes the URL, title, text and an icon
 * path into the ShareHelper singleton, then opens a dialog activity. Leaving through canGoBack
 * cancels the request and clears the shared detail.
 */
package com.belrefen.coupon.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belrefen.account.UserInfo;
import com.belrefen.account.request.GetUserGuidRequest;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.base.TitleBarFragment;
import com.belrefen.common.base.TitleBarViews;
import com.belrefen.common.util.AppInfo;
import com.belrefen.common.util.FileUtil;
import com.belrefen.common.util.StringUtil;
import com.belrefen.coupon.adapter.CouponManager;
import com.belrefen.coupon.model.CouponDetail;
import com.belrefen.course.manager.ShareHelper;
import com.belrefen.util.http.ResponseCallback;
import com.sylera.snail.cpa.AccountActivity;
import com.sylera.snail.cpa.CouponActivity;
import com.sylera.snail.cpa.CustomDialogActivity;
import com.sylera.snail.cpa.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * <p/>
 * 功能:邀请有礼
 */
public class InvitationFragment extends TitleBarFragment implements View.OnClickListener,
        ResponseCallback {

    private GetUserGuidRequest guidRequest;
    private LinearLayout codeContainer;
    private TextView loginButton;

    @Override
    public void initViews() {
        super.initViews();
        // With no detail there is nothing to show, so the screen closes without building views.
        // onResume detects this case through a null codeContainer.
        CouponDetail couponDetail = CouponManager.getInstance().getCouponDetail();
        if (couponDetail == null) {
            finishActivity();
        } else {
            setTitle(couponDetail.getTitle());
            createBackButton();
            View rightView = TitleBarViews.createRightIcon(activity, titleLayout,
                    R.drawable.course_ic_share);
            rightView.setOnClickListener(this);
            ScrollView sv = (ScrollView) contentView.findViewById(R.id.invitation_sv);
            sv.setOverScrollMode(View.OVER_SCROLL_NEVER);
            sv.setVerticalScrollBarEnabled(false);// 不显示滚动条
            TextView tvContent = ((TextView) contentView.findViewById(R.id.invite_tv_rules));// 规则
            String htmlContent = Html.fromHtml(couponDetail.getRuleHtml()).toString();
            if (!StringUtil.isEmpty(htmlContent)) {
                // Drops one trailing blank pair left by the HTML conversion; for example,
                // "Rule\n\n" becomes "Rule". Because the text ends with the pair, lastIndexOf
                // finds the final two characters, and only those are removed.
                if (htmlContent.endsWith("\n\n")) {
                    htmlContent = htmlContent.substring(0, htmlContent.lastIndexOf("\n\n"));
                }

                tvContent.setText(htmlContent);
            }

            codeContainer = (LinearLayout) contentView.findViewById(R.id.input_frends_code_ll);
            // TextView 集合
            TextView textView;
            for (int i = 0; i < 6; i++) {
                textView = new TextView(activity);
                textView.setBackgroundResource(R.drawable.card_background);
                // Same six-box layout as the friend code entry, but 49 units wide. At density 2.0,
                // each box is 98 px with 10 px gaps.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        (int) (49f * AppInfo.density),
                        LinearLayout.LayoutParams.MATCH_PARENT);
                if (i != 5) {
                    layoutParams.rightMargin = (int) (5f * AppInfo.density);
                } else {
                    layoutParams.rightMargin = 0;
                }
                textView.setLayoutParams(layoutParams);
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(getResources().getColor(R.color.gen_txt_title));
                textView.setTextSize(10f * AppInfo.density);
                textView.getPaint().setFakeBoldText(true);// 字体加粗
                textView.setOnClickListener(this);
                codeContainer.addView(textView);
            }
            contentView.findViewById(R.id.look_my_benefactor).setOnClickListener(this);
            loginButton = (TextView) contentView.findViewById(R.id.btn_login);
            loginButton.setOnClickListener(this);

            contentView.findViewById(R.id.img_wx).setOnClickListener(this);
            contentView.findViewById(R.id.img_pyq).setOnClickListener(this);
            contentView.findViewById(R.id.img_wb).setOnClickListener(this);
            contentView.findViewById(R.id.img_qq).setOnClickListener(this);
        }
    }

    private void shareInvitation() {
        CouponDetail couponDetail = CouponManager.getInstance().getCouponDetail();
        if (couponDetail != null) {
            String url = couponDetail.getShareUrl();
            // Logged-in users get their code and a masked phone number appended as query
            // parameters; a guest shares the bare URL.
            if (UserInfo.getInstance().isLoggedIn()) {// 已登录
                String guid = UserInfo.getInstance().getUserGuid();
                String strPhone = UserInfo.getInstance().getPhone();
                // Keeps the first three characters and characters 7 to 10, so "12345678901"
                // becomes "123****8901". This needs a phone string of at least 11 characters.
                String subPhone = strPhone.substring(0, 3)
                        + "****"
                        + strPhone.substring(7, 11);

                if (guid.length() > 0) {
                    url = url + "?code=" + guid + "&phone=" + subPhone;
                }
            }
            int resPolite = R.drawable.invite_ic_top_polite;
            File iconFile = new File(FileUtil.getDiskCacheDir(activity, "img"), "app_icon.png");
            // The icon is cached as app_icon.png in the disk cache's img folder, and is written
            // from a bundled drawable only when absent.
            if (!iconFile.exists()) {
                // 默认
                iconFile = new File(FileUtil.getDiskCacheDir(activity, "img"), "app_icon.png");
                Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(resPolite)).getBitmap();
                OutputStream os;
                try {
                    os = new FileOutputStream(iconFile.getAbsolutePath());
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);// 压缩为png
                    os.close();
                } catch (Exception e) {
                    // A failed write removes the partial file, so imagePath below becomes null
                    // rather than pointing at a broken image.
                    iconFile.delete();
                }
            }
            // ShareHelper is shared state, and all four fields are set before the dialog activity
            // is launched.
            ShareHelper.getInstance().shareUrl = url;
            ShareHelper.getInstance().shareTitle = couponDetail.getShareTitle();
            ShareHelper.getInstance().shareText = couponDetail.getShareText();

            ShareHelper.getInstance().imagePath = iconFile.exists() ? iconFile.getAbsolutePath() : null;
            CustomDialogActivity.launch(activity, (short) 20);
        }
    }

    private void fillCodeBoxes(String code) {
        // Box i takes piece i of the split. Nothing is filled unless there are at least six
        // pieces.
        String[] str = code.split("");
        if (str.length >= 6 && codeContainer != null) {
            for (int i = 0; i < codeContainer.getChildCount(); ++i) {
                TextView tx = (TextView) codeContainer.getChildAt(i);
                tx.setText(str[i]);
            }// end for
        }
    }

    @Override
    public void onRequestDone(short what) {
        short ret = JsonApiRequest.getCode(what);
        short errorType = JsonApiRequest.getErrorType(what);
        switch (ret) {
            case 90:
                hideLoadingDialog();
                // The guid is read back from UserInfo. Boxes are filled only on a clean result
                // that left a non-empty guid.
                if (guidRequest != null && errorType == 0 && !StringUtil.isEmpty(UserInfo.getInstance().getUserGuid())) {
                    fillCodeBoxes(UserInfo.getInstance().getUserGuid());
                }
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.invitation_polite_fm;
    }

    @Override
    public boolean canGoBack() {
        StringUtil.cancelTasks(guidRequest);
        // Clears the shared detail, so a later invitation screen opened without a fresh detail
        // closes itself in initViews.
        CouponManager.getInstance().setCouponDetail(null);
        return super.canGoBack();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gen_btn_topleft:
                if (canGoBack()) {
                    finishActivity();
                }
                break;
            case R.id.gen_btn_topright:
            case R.id.img_wx:
            case R.id.img_pyq:
            case R.id.img_wb:
            case R.id.img_qq:
                shareInvitation();
                break;
            case R.id.look_my_benefactor:
                // Guests get a login hint instead of the benefactor list.
                if (!UserInfo.getInstance().isLoggedIn()) {
                    showToast(getString(R.string.please_login_and_check));
                } else {
                    CouponActivity.launch(activity, (short) 11);
                }
                break;
            case R.id.btn_login:
                AccountActivity.launch(activity, (short) 1);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (codeContainer == null) {// 无邀请详情, 页面已关闭
            return;
        }
        // Runs on every resume, so returning from the login screen swaps the login button for the
        // code boxes.
        if (UserInfo.getInstance().isLoggedIn()) {
            codeContainer.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.GONE);

            String guid = UserInfo.getInstance().getUserGuid();
            if (!StringUtil.isEmpty(guid)) {
                fillCodeBoxes(guid);
            } else {
                showLoadingDialog();
                // Each resume without a guid starts a new request. The field keeps only the latest
                // one for canGoBack to cancel.
                guidRequest = new GetUserGuidRequest(this, (short) 90);
                guidRequest.start();
            }

        } else {
            loginButton.setVisibility(View.VISIBLE);
            codeContainer.setVisibility(View.GONE);
        }
    }
}
