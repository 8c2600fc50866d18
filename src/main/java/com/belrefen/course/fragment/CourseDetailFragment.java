/*
 * Shows one course's detail page: header text, a thumbnail, and three flipper panes holding an
 * introduction web page, a courseware list and student comments, plus pay, share, consult and
 * class-group actions. initViews takes the course from the CourseSelector singleton and draws it
 * once. When CheckThrottle allows, onResume starts a CourseInfoRequest with code 603. Its answer
 * arrives in onRequestDone, which replaces the course and redraws through refreshViews. Clicks
 * copy data into other singletons, such as ShareHelper, OrderActionManager and PushMessageCache,
 * before launching another screen.
 */
package com.belrefen.course.fragment;

import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.udesk.api.UdeskAPI;

import com.bumptech.glide.Glide;
import com.belrefen.account.UserInfo;
import com.belrefen.common.base.BaseFragment;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.base.TitleBarViews;
import com.belrefen.common.util.AnalyticsUtil;
import com.belrefen.common.util.AppInfo;
import com.belrefen.common.util.StringUtil;
import com.belrefen.course.manager.CourseSelector;
import com.belrefen.course.manager.ShareHelper;
import com.belrefen.course.model.Teacher;
import com.belrefen.course.presenter.CoursePresenter;
import com.belrefen.course.request.CourseInfoRequest;
import com.belrefen.home.entity.CourseInfo;
import com.belrefen.home.main.FloatPlayerWindow;
import com.belrefen.home.main.PushMessageCache;
import com.belrefen.order.adapter.OrderActionManager;
import com.belrefen.order.model.OrderInfo;
import com.belrefen.util.CheckThrottle;
import com.belrefen.util.http.ResponseCallback;
import com.tencent.smtt.sdk.WebView;
import com.sylera.snail.cpa.AccountActivity;
import com.sylera.snail.cpa.CustomDialogActivity;
import com.sylera.snail.cpa.OrderActivity;
import com.sylera.snail.cpa.R;

import java.util.List;

public class CourseDetailFragment extends BaseFragment implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener,ResponseCallback {

    protected TextView teacherName,titleText,
            openDatesText,numText;
    protected WebView webView;
    protected RelativeLayout titleLayout;
    /**
     * Panes by index: 0 is the introduction, 1 the directory and 2 the student comments, chosen by
     * the radio group.
     */
    protected ViewFlipper flipper;
    /**
     * Starts as the selector's course and is replaced by each successful reload.
     */
    protected CourseInfo course;
    /**
     * The latest reload request; onRequestDone reads its result and canGoBack cancels it.
     */
    protected CourseInfoRequest loadTask;
    protected CourseCommentFragment commentFragment;

    /**
     * Receives the courseware list, the token key and the play permission; it is created in
     * initViews before the first refreshViews.
     */
    private  CoursePresenter coursePresenter;
    private CourseWareListFragment courseWareFragment;

    private TextView priceText,buyNumText,payButton,classGroupButton;
    private ImageView thumbView;
    private View payBar;

    /**
     * Copies the course's fields into the views, and a null course leaves them unchanged. It runs
     * once from initViews and again after each successful reload.
     */
    protected void refreshViews() {
        if (null != course) {

            List<Teacher> teachers = course.getTeachers();
            if (teachers != null && teachers.size() > 0) {
                // Puts 、 only between names, so teachers A, B and C read A、B、C; an empty or null
                // list leaves the label as it was.
                StringBuilder buffer = new StringBuilder();
                for (int i = 0; i < teachers.size(); i++) {
                    buffer.append(teachers.get(i).getName());
                    if (i + 1 < teachers.size()) {
                        buffer.append("、");
                    }
                }
                teacherName.setText(buffer.toString());
            }
            titleText.setText(course.getName());

            // getString needs the fragment attached, so the date range is skipped while detached.
            if (isAdded()) {
                String opens = String.format(getString(R.string.course_curricula_time),
                        course.getDateRange());
                openDatesText.setText(opens);
            }

            String partNum = String.format(getResources().getString(
                    R.string.course_part_num), course.getPartNum());
            numText.setText(partNum);

            Glide.with(activity).load(course.getThumbUrl())
                    .placeholder(R.drawable.course_bg_thumb).into(thumbView);

            String url = course.getContentUrl();
            if (!StringUtil.isEmpty(url)) {
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                }
                webView.loadUrl(url);
            }
            // Play permission follows whether the course has been bought.
            if(null!=coursePresenter){
                coursePresenter.setCanPlay(course.getHasBuy());
            }
            buyNumText.setText(String.format(getString(R.string.course_buy_number), course.getBuyNum()));
        }
    }

    @Override
    public void initViews() {
        super.initViews();

        course = CourseSelector.getInstance().getCourse();

        // A missing course or an id below 1 closes the screen before any view is touched.
        if (null == course || course.getCourseId() < 1) {
            finishActivity();
            return;
        }

        titleLayout = (RelativeLayout) rootView.findViewById(R.id.titleLayout);
        RelativeLayout.LayoutParams titleParam = (RelativeLayout.LayoutParams) titleLayout
                .getLayoutParams();
        // From KitKat on, the title bar is pushed down by the status bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            titleParam.topMargin = getStatusBarHeight();
        }
        TitleBarViews.createLeftIcon(activity, titleLayout, R.drawable.back).setOnClickListener(this);
        TitleBarViews
                .createRightIcon(activity, titleLayout, R.drawable.course_ic_share).setOnClickListener(this);


        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x07dbdbdb, 0xe0f8f8f8});
        rootView.findViewById(R.id.course_layer_mask).setBackgroundDrawable(g);

        teacherName = (TextView) rootView.findViewById(R.id.course_teacher_name);
        titleText = (TextView) rootView.findViewById(R.id.course_title);
        openDatesText = (TextView) rootView.findViewById(R.id.course_open_dates);
        numText = (TextView) rootView.findViewById(R.id.course_num);

        priceText = (TextView)rootView.findViewById(R.id.course_price);
        buyNumText = (TextView)rootView.findViewById(R.id.course_pay_people);
        payButton = (TextView)rootView.findViewById(R.id.course_pay);
        payButton.setOnClickListener(this);
        thumbView = (ImageView)rootView.findViewById(R.id.course_iv_thumb);

        flipper = (ViewFlipper) rootView.findViewById(R.id.tk_record_flipper);
        flipper.setDisplayedChild(0);

        rootView.findViewById(R.id.course_zixun).setOnClickListener(this);

        RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.course_radio_group);
        radioGroup.setOnCheckedChangeListener(this);

        webView = (WebView) rootView.findViewById(R.id.course_wb_directory);
        GradientDrawable rect = new GradientDrawable();
        rect.setColor(getResources().getColor(R.color.transparent));
        // A 10 dp radius in pixels, e.g. 20 px at density 2.
        float corner = 10 * AppInfo.density;
        // Radii come as x/y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the top corners are rounded.
        rect.setCornerRadii(new float[]{corner,corner,corner,corner,0,0,0,0});
        rect.setStroke(2, 0xffebebeb);

        // The same drawable instance backs both the web view frame and the comment frame.
        rootView.findViewById(R.id.course_bg_web).setBackgroundDrawable(rect);
        FrameLayout frameLayout = (FrameLayout) rootView.findViewById(R.id.course_students_comment_fm);
        frameLayout.setBackgroundDrawable(rect);

        // One child transaction fills both frames. commit is asynchronous, so the child fragments
        // are not yet attached when refreshViews runs below.
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        commentFragment = new CourseCommentFragment();
        ft.replace(R.id.course_students_comment_fm, commentFragment);

        courseWareFragment  = new CourseWareListFragment();
        coursePresenter = new CoursePresenter();
        courseWareFragment.setListener(coursePresenter);
        ft.replace(R.id.course_description_fm,courseWareFragment);

        ft.commit();

        classGroupButton = (TextView)rootView.findViewById(R.id.course_homepage_class_group);
        classGroupButton.setOnClickListener(this);
        payBar = rootView.findViewById(R.id.course_pay_bottom);

        // First draw uses the selector's course, before any reload.
        refreshViews();

        // Resets the check time that onResume reads through isCheckDue(0), which decides whether
        // the course is fetched again.
        CheckThrottle.getInstance().setLastCheckTime(0, false);
    }

    /**
     * Acts only on code 603, the request from onResume, and only on error type 0; other codes and
     * errors leave the page unchanged.
     */
    @Override
    public void onRequestDone(short s) {
        final short code = JsonApiRequest.getCode(s);
        final short error = JsonApiRequest.getErrorType(s);
        switch (code) {
            case 603:
                // No request has been made, so there is no result to read.
                if (null == loadTask) {
                    return;
                }
                switch (error) {
                    case 0:
                        // The request flagged a logged-out session, so local user data is reset
                        // before the result is used.
                        if (loadTask.loggedOut) {
                            UserInfo.getInstance().reset(activity);
                        }

                        CourseInfo info = loadTask.getResult();
                        // The token reaches the presenter even when the result is null.
                        coursePresenter.setKey(loadTask.getToken());

                        if(null != info){
                            // The server copy replaces course but keeps the subject id of the
                            // course it replaces.
                            info.setSubjectId(course.getSubjectId());
                            course = info;

                            // Three layouts follow. Without a qrcode, the group button hides and
                            // the pay bar shows only if the course is not purchased. With a qrcode
                            // and a purchase, the group button shows the qrcode type name and the
                            // pay bar hides. With a qrcode and no purchase, the pay bar shows the
                            // offer price.
                            if(StringUtil.isEmpty(course.getQrcode())){
                                classGroupButton.setVisibility(View.GONE);
                                payBar.setVisibility(course.isPurchased() ? View.GONE : View.VISIBLE);
                                priceText.setText(String.valueOf(course.getOfferPrice()));
                            }else if(course.isPurchased()){

                                classGroupButton.setVisibility(View.VISIBLE);
                                payBar.setVisibility(View.GONE);

                                classGroupButton.setText(course.getQrcodeTypeName());
                            }else {
                                classGroupButton.setVisibility(View.GONE);
                                payBar.setVisibility(View.VISIBLE);

                                priceText.setText(String.valueOf(course.getOfferPrice()));
                            }

                            if(null != coursePresenter){
                                coursePresenter.displayCourses(course.getCourseWares());
                            }
                            refreshViews();
                        }


                        break;
                }
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.course_fm_introduce_details;
    }

    /**
     * Cancels the pending reload and releases both child fragments before deferring to the base
     * class; the back button runs it before closing.
     */
    @Override
    public boolean canGoBack() {
        StringUtil.cancelTasks(loadTask);
        if (null != commentFragment) {
            commentFragment.release();
        }

        if(null != courseWareFragment){
            courseWareFragment.release();
        }

        return super.canGoBack();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int id) {
        switch (id) {
            case R.id.course_introduce:
                flipper.setDisplayedChild(0);
                break;
            case R.id.course_directory:
                flipper.setDisplayedChild(1);
                break;
            case R.id.course_students_comment:
                flipper.setDisplayedChild(2);
                // Comments are requested again each time this tab is selected.
                commentFragment.loadComments();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gen_btn_topleft:
                // Closes only when canGoBack agrees.
                if (!canGoBack()) {
                    return;
                }
                finishActivity();
                break;
            case R.id.gen_btn_topright:

                // The share fields copied into the ShareHelper singleton stay set until its clear
                // method runs.
                if (null != course) {
                    ShareHelper.getInstance().shareUrl = course.getShareUrl();
                    ShareHelper.getInstance().shareTitle = course.getName();
                    ShareHelper.getInstance().shareText =course.getName();
                    ShareHelper.getInstance().imageUrl = course.getThumb();
                    CustomDialogActivity.launch(activity, (short) 20);
                }
                break;
            case R.id.course_zixun: // 咨询
                UdeskAPI.openChat(activity, UserInfo.getInstance());
                AnalyticsUtil.recordSimpleEvent(activity, "Zixun");
                break;
            case R.id.course_pay: // 支付
                // Paying needs a login; otherwise the account screen opens and nothing else
                // happens.
                if(!UserInfo.getInstance().isLoggedIn()){
                    AccountActivity.launch(activity, (short) 1);
                    return ;
                }

                // For an unpurchased course, an order priced at the offer price, with the list
                // price kept as price, is parked in OrderActionManager.pendingOrder before
                // OrderActivity starts. A purchased course does nothing here.
                if(null != course && !course.isPurchased()){
                    OrderInfo order = new OrderInfo();
                    order.setPayPrice(course.getOfferPrice());
                    order.setPrice(course.getPrice());
                    order.setCourseInfo(course);
                    OrderActionManager.getInstance().pendingOrder = order;
                    OrderActivity.launch(activity, (short) 1);
                }
                break;
            case R.id.course_homepage_class_group:
                // The qrcode data is copied into the PushMessageCache singleton before the dialog
                // with code 19 opens.
                PushMessageCache.getInstance().qrcode = course.getQrcode();
                PushMessageCache.getInstance().qrcodeType = course.getQrcodeType();
                PushMessageCache.getInstance().qrcodeMoreInfo = course.getQrcodeMoreInfo();
                CustomDialogActivity.launch(activity, (short) 19);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the throttle allows, any earlier request is cancelled and a new one for the current
        // course starts with code 603, which onRequestDone expects.
        if (CheckThrottle.getInstance().isCheckDue(0)) {
            if (loadTask != null) {
                loadTask.cancel();
            }
            loadTask = new CourseInfoRequest(this, course, (short) 603);
            loadTask.start();
        }
        // Runs on every resume, whether or not a reload started.
        FloatPlayerWindow.getInstance().updateWindowPosition(false);
    }
}
