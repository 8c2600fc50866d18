/*
 * Shows the question chosen in a list, taken from FaqManager, with its like count, teacher name
 * and photo, HTML content in a web view, and recommended courses. initViews binds what the list
 * item already holds; DetailPresenter then loads the rest and calls showRecommend, which rebinds
 * and loads the content URL. The like button toggles through LikePresenter, changing the view at
 * once and staying disabled until either callback answers; onLikeFailed reverts the change.
 * canGoBack compares the like state with initFav and sets FaqManager.likeChanged so the list
 * screens can patch or remove the row.
 */
package com.belrefen.faq.ui;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belrefen.account.UserInfo;
import com.belrefen.common.base.TitleBarFragment;
import com.belrefen.common.ui.OpenImageWebView;
import com.belrefen.course.manager.CourseSelector;
import com.belrefen.faq.adapter.FaqManager;
import com.belrefen.faq.adapter.RecommendCourseAdapter;
import com.belrefen.faq.adapter.RightSpacingDecoration;
import com.belrefen.faq.contract.FaqDetailView;
import com.belrefen.faq.contract.LikeView;
import com.belrefen.faq.model.Question;
import com.belrefen.faq.presenter.DetailPresenter;
import com.belrefen.faq.presenter.LikePresenter;
import com.belrefen.home.entity.CourseInfo;
import com.belrefen.home.main.FloatPlayerWindow;
import com.belrefen.util.CheckThrottle;
import com.belrefen.util.ui.listener.UiEventListener;
import com.sylera.snail.cpa.CourseActivity;
import com.sylera.snail.cpa.R;
import com.sylera.snail.cpa.ZoomImageActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 详情页
 * </p>
 */
public class FaqDetailsFragment extends TitleBarFragment implements OpenImageWebView.WebClickListener, LikeView, FaqDetailView, UiEventListener {

    private TextView          favCountView;
    private TextView          teacherNameView;
    private ImageView         teacherPhotoView;
    private ImageView         favStatusView;
    private OpenImageWebView  contentWebView;
    private RecyclerView      recommendList;
    private View              recommendContainer;
    private Question          question;
    /**
     * Like flag as of the last bind. canGoBack compares it with the current flag.
     */
    private int               initFav;
    private LikePresenter     likePresenter;
    private DetailPresenter   detailsPresenter;

    @Override
    protected int getLayoutId() {
        return R.layout.faq_fm_details;
    }

    @Override
    public void initViews() {
        super.initViews();
        question = FaqManager.getInstance().getCurrent();
        // With no chosen question there is nothing to show, so the screen closes before any view
        // is set up. Later methods recheck question because canGoBack clears it.
        if (question == null) {
            finishActivity();
            return;
        }
        setTitle(R.string.kaoba_good_faq);
        createBackButton();
        createRightIcon(R.drawable.course_ic_share).setOnClickListener(this);

        favCountView = rootView.findViewById(R.id.faq_tv_fav_num);
        teacherNameView = rootView.findViewById(R.id.faq_tv_teacher_name);
        teacherPhotoView = rootView.findViewById(R.id.faq_iv_teacher_photo);
        favStatusView = rootView.findViewById(R.id.faq_iv_fav_status);
        favStatusView.setOnClickListener(this);

        contentWebView = rootView.findViewById(R.id.faq_wb_content);
        contentWebView.setOnWebClickListener(this);
        // Binds list-level data first, so the count, name and photo appear before the detail load
        // finishes.
        bindQuestion();

        likePresenter = new LikePresenter();
        likePresenter.setView(this);

        recommendList = rootView.findViewById(R.id.faq_rv_recommend_course);
        recommendList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        recommendList.addItemDecoration(new RightSpacingDecoration());
        recommendContainer = rootView.findViewById(R.id.faq_ll_recommend_course);
        showLoadingDialog();
        detailsPresenter = new DetailPresenter(question);
        detailsPresenter.setView(this);
        detailsPresenter.startLoad();

        // Stamps slot 7 so onResume reloads only once the throttle reports it is due again.
        CheckThrottle.getInstance().setLastCheckTime(7,true);

    }

    private void bindQuestion() {
        favCountView.setText(String.valueOf(question.getAllLikeNum()));
        teacherNameView.setText(question.getNickname());
        // initFav is reset on every bind, so after a reload it matches the server state.
        initFav = question.getLike();
        if (question.getLike() == 1) {
            favStatusView.setImageResource(R.drawable.faq_ic_yet_fav);
        } else {
            favStatusView.setImageResource(R.drawable.faq_ic_not_fav);
        }
        Glide.with(getActivity())
                .load(question.getHeadUrl())
                .placeholder(R.drawable.ac_default_avatar)
                .into(teacherPhotoView);
    }

    /**
     * 分享
     */
    private void shareQuestion() {
        // Sharing is handed to the host listener as event 129 with the question.
        if (listener != null && question != null) {
            listener.onUiEvent((short) 129, question);
        }
    }

    /**
     * 点赞/取消赞
     */
    private void toggleFavorite() {
        // question is null after canGoBack, so a late tap just closes the screen.
        if (question == null) {
            finishActivity();
        } else {
            if (!UserInfo.getInstance().isLoggedIn()) { // 未登录
                sendEvent((short) 119);
                return;
            }
            // Disabled to block a second toggle while a request is in flight. Both like callbacks
            // enable it again.
            favStatusView.setEnabled(false);
            if (likePresenter == null) {
                likePresenter = new LikePresenter();
                likePresenter.setView(this);
            }
            likePresenter.setQuestion(question);
            int likeNum = question.getAllLikeNum();
            String action;
            // Same rule as the list screen: liked with 3 becomes unliked with 2. A count of 0 is
            // not lowered further.
            if (question.getLike() == 1) {
                favStatusView.setImageResource(R.drawable.faq_ic_not_fav);
                if (likeNum > 0) {
                    --likeNum;
                }
                question.setLike(0);
                action = "cancelLike";
            } else {
                ++likeNum;
                question.setLike(1);
                favStatusView.setImageResource(R.drawable.faq_ic_yet_fav);
                action = "like";
            }
            question.setAllLikeNum(likeNum);
            ScaleAnimation scale = new ScaleAnimation(1.2f, 1f, 1.2f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scale.setDuration(500);
            scale.setFillAfter(true);
            favStatusView.startAnimation(scale);
            favCountView.setText(String.valueOf(question.getAllLikeNum()));
            likePresenter.setAction(action);
            likePresenter.startLike();
        }
    }

    @Override
    public void hideLoading() {
        hideLoadingDialog();
    }

    public void promptLogin() {
        sendEvent((short) 119);
    }

    @Override
    public void onImageClick(OpenImageWebView ow, int position, ArrayList globalImgs) {
        ZoomImageActivity.start(getActivity(), position, globalImgs);
    }

    @Override
    public void onLikeSucceeded(String msg, String action, int allLikeNum) {
        favStatusView.setEnabled(true);
    }

    @Override
    public void onLikeFailed(String msg, String action, short errType) {
        favStatusView.setEnabled(true);
        showToast(msg);
        if (errType == 8192) {
            promptLogin();
        }
        // Reverses toggleFavorite: a failed cancel adds one back and sets liked, a failed like
        // removes one. The icon is then chosen from the restored flag.
        if (question != null) {
            int likeNum = question.getAllLikeNum();
            if ("cancelLike".equals(action)) {
                ++likeNum;
                question.setLike(1);
            } else {
                --likeNum;
                question.setLike(0);
            }
            question.setAllLikeNum(likeNum);
            favCountView.setText(String.valueOf(question.getAllLikeNum()));
            if (question.getLike() == 1) {
                favStatusView.setImageResource(R.drawable.faq_ic_yet_fav);
            } else {
                favStatusView.setImageResource(R.drawable.faq_ic_not_fav);
            }
        }
    }

    @Override
    public void showRecommend(List<CourseInfo> list) {
        if (question == null) {
            finishActivity();
        } else {
            bindQuestion();
            initFav = question.getLike();
            // The JSON constructor leaves contentUrl unset and only updateFromJson fills it. So
            // the web view is loaded here after the detail load, not in initViews.
            contentWebView.loadUrl(question.getContentUrl());
            // A null list hides the recommendation block. An empty list still shows it.
            if (list != null) {
                RecommendCourseAdapter adapter = new RecommendCourseAdapter(list);
                adapter.setListener(this);
                recommendList.setAdapter(adapter);
                recommendContainer.setVisibility(View.VISIBLE);
            } else {
                recommendContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onUiEvent(short eid, Object... args) {
        switch (eid) {
            case 120:
                // A recommended course was tapped. args[0] is its CourseInfo, stored in
                // CourseSelector for the course screen to read.
                if (args != null && args.length > 0) {
                    CourseSelector.getInstance().setCourse((CourseInfo) args[0]);
                    // 跳转到课程详情页面
                    CourseActivity.launch(getActivity(), (short) 300);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean canGoBack() {
        // Flags the change only if the like state differs from what was bound. It then clears
        // question so later clicks or callbacks close the screen instead of acting on it. It
        // always returns true, so going back is never blocked.
        if (question != null) {
            if (question.getLike() != initFav) {
                FaqManager.getInstance().likeChanged = true;
            }
            question = null;
        }
        if (detailsPresenter != null) {
            detailsPresenter.release();
        }
        return true;
    }


    @Override
    public void showError(String msg) {
        showToast(msg);
    }


    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.gen_btn_topleft) {
            if (canGoBack()) {
                finishActivity();
            }
        } else if (id == R.id.gen_btn_topright) {
            // Sharing requires login; otherwise event 119 is sent, as for likes.
            if (UserInfo.getInstance().isLoggedIn()) {
                shareQuestion();
            } else {
                sendEvent((short) 119);
                return;
            }
        } else if (id == R.id.faq_iv_fav_status) {
            toggleFavorite();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads details on resume only when slot 7 is due. Each resume also repositions the
        // floating player window.
        if (CheckThrottle.getInstance().isCheckDue(7) && detailsPresenter != null) {
            detailsPresenter.startLoad();
        }
        FloatPlayerWindow.getInstance().updateWindowPosition(true);
    }

}
