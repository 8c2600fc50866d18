/*
 * Builds and drives the home screen: a subject header with ads and course types, a daily knowledge
 * point with tags and an audio button, and three course lists. On setup, initViews wires the
 * views, fills them from the saved home JSON, starts a popup-ad request and loads subjects from
 * the cache. A pull-to-refresh or autoRefresh call runs onRefresh, which sends a home request for
 * the current subjectId; onRequestDone saves the response and rebinds every section. Audio
 * playback starts from a tap, through ResourceDownloader, and ends in onUiEvent. The
 * pendingRefresh flag carries a subject change from the picker back into onLoadData.
 */
package com.belrefen.home.fragment;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylera.snail.cpa.R;
import cn.udesk.api.UdeskAPI;

import com.belrefen.account.Subject;
import com.belrefen.account.UserInfo;
import com.belrefen.ad.AdDisplayCounter;
import com.belrefen.ad.OpeningAdLoader;
import com.belrefen.common.base.ConfirmDialogFragment;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.base.TitleBarViews;
import com.belrefen.common.util.AnalyticsUtil;
import com.belrefen.common.util.AppInfo;
import com.belrefen.common.util.FileUtil;
import com.belrefen.common.util.StringUtil;
import com.belrefen.common.ui.AutoWrapLayout;
import com.belrefen.course.manager.CourseSelector;
import com.belrefen.course.model.CourseType;
import com.belrefen.download.model.AudioDownInfo;
import com.belrefen.home.entity.AdInfo;
import com.belrefen.home.entity.CourseInfo;
import com.belrefen.home.main.AudioPlayerController;
import com.belrefen.home.main.HomeHeadHolder;
import com.belrefen.home.request.HomeIndexRequest;
import com.belrefen.home.view.HomeRecyclerViewChild;
import com.belrefen.index.fragment.FloatAdFragment;
import com.belrefen.knowledge.list.ResourceDownloader;
import com.belrefen.knowledge.model.KnowledgeAudio;
import com.belrefen.knowledge.model.KnowledgeItem;
import com.belrefen.knowledge.model.KnowledgeTag;
import com.belrefen.order.page.OrderHintFragment;
import com.belrefen.util.CheckThrottle;
import com.belrefen.util.cache.SubjectCache;
import com.belrefen.util.http.ResponseCallback;
import com.belrefen.util.ui.ClickableBaseFragment;
import com.belrefen.util.ui.listener.UiEventListener;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.sylera.snail.cpa.AccountActivity;
import com.sylera.snail.cpa.CourseActivity;
import com.sylera.snail.cpa.CpaApplication;
import com.sylera.snail.cpa.CustomDialogActivity;
import com.sylera.snail.cpa.WebViewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页
 */

public class HomeFragment extends ClickableBaseFragment implements ResponseCallback, UiEventListener, OnRefreshListener {

    /**
     * Header holder for the subject tabs, course types and rotating ads; it is created in
     * initViews, so calls made before that must check it for null.
     */
    private HomeHeadHolder headHolder;

    /**
     * Latest home request. It is replaced on every refresh, and onRequestDone reads its parsed
     * results, so only the most recent request's data is shown.
     */
    private HomeIndexRequest homeRequest;
    /**
     * Subject sent with each home request. loadSubjects sets it from the selected cached subject,
     * and UI event 204 with kind 4 can overwrite it.
     */
    private int subjectId;
    private int courseType = 1;// 课程选择类型
    /**
     * Phone of the account last seen by onLoadData; a different phone on a due check triggers a
     * subject reload.
     */
    private String lastAccount = "";

    private SmartRefreshLayout refreshLayout;
    private RelativeLayout knowledgeLayout;
    private ImageView collectionImg;
    private TextView searchHintView, knowledgeTitle;
    /**
     * Audio of the current knowledge point, refreshed from knowledgeItem on each successful load
     * and on each play tap.
     */
    private KnowledgeAudio audioInfo;

    private RelativeLayout knowledgePointLayout;
    private ImageView playButton;

    private AutoWrapLayout wrapLayout;
    private HomeRecyclerViewChild freeGroup;// 本周学习

    private HomeRecyclerViewChild goodGroup;// 精品课程
    private HomeRecyclerViewChild systemGroup;// 系统课程
    /**
     * Created on the first play tap and reused afterwards; its results come back through
     * onUiEvent.
     */
    private ResourceDownloader downloader;
    /**
     * Knowledge point from the last successful load. A null value makes play taps and audio events
     * do nothing.
     */
    private KnowledgeItem knowledgeItem;
    /**
     * Popup-ad request started in initViews; it is set to null once its result is handled, so the
     * ad decision is made only once.
     */
    private OpeningAdLoader popupTask;
    /**
     * Set when the subject picker is opened; the next onLoadData reloads subjects and loadSubjects
     * then starts a refresh and clears the flag.
     */
    private boolean pendingRefresh;
    private boolean showFirstDialog;
    private View emptyView;
    /**
     * True while an audio download is in progress, so repeated play taps show a "preparing" hint
     * instead of starting another download.
     */
    private boolean playPreparing = false;


    /**
     * user subject from cache
     */
    private void loadSubjects() {
        // The header's selected position is reused as an index into the cached list, so the same
        // tab stays selected across reloads.
        List<Subject> list = SubjectCache.getSubjects(activity);
        int index = headHolder.getSelectedSubjectPosition();
        // A position left over from a longer list falls back to the first subject. For example,
        // with 3 cached subjects and a saved position of 5, subject 0 is used.
        if (index >= list.size())
            index = 0;
        // With an empty cache, nothing is selected and subjectId keeps its previous value.
        if (list.size() > 0) {
            Subject subject = list.get(index);
            subject.setSelected(true);
            // The stored user subject is updated and persisted only when it differs, which avoids
            // a write on every reload.
            if (subject.getSubjectId() != UserInfo.getInstance().getSubjectId()) {
                UserInfo.getInstance().setSubjectId(subject.getSubjectId());
                UserInfo.getInstance().persist(getActivity());
            }
            headHolder.setSubjects(list);
            subjectId = subject.getSubjectId();
            // The refresh waits until subjectId holds the newly selected subject, so the request
            // is sent for the subject the user just picked.
            if (pendingRefresh) {
                refreshLayout.autoRefresh();
                pendingRefresh = false;
            }
        }

    }

    /**
     * 加载缓存
     */
    private void loadCache() {
        // Fills the sections from the last saved home response so the screen has content before
        // the network answers. Any read or parse failure is caught and leaves the views as they
        // are.
        try {
            File file = new File(SubjectCache.getCacheDir(activity), "home");
            String json = FileUtil.readFileToString(file);
            if (!TextUtils.isEmpty(json)) {
                JSONObject jo = new JSONObject(json);
                JSONObject object = jo.optJSONObject("list");
                if (object != null) {
                    JSONArray jaFreeGroup = object.optJSONArray("this_study_list");
                    // A missing or empty array leaves that section bound to whatever it already
                    // showed.
                    if (jaFreeGroup != null && jaFreeGroup.length() > 0) {
                        List<CourseInfo> jcFreeGroup = new ArrayList<CourseInfo>();
                        JSONObject jFreeGroup;
                        for (int i = 0; i < jaFreeGroup.length(); i++) {
                            jFreeGroup = jaFreeGroup.optJSONObject(i);
                            if (jFreeGroup != null)
                                jcFreeGroup.add(new CourseInfo(jFreeGroup));
                        }
                        // The section types 2, 1 and 3 set here match those used when binding
                        // fresh data in onRequestDone.
                        freeGroup.setType(2);
                        freeGroup.bindData(jcFreeGroup, 0);
                    }

                    JSONArray jaFineCourse = object.optJSONArray("best_list");
                    if (jaFineCourse != null && jaFineCourse.length() > 0) {
                        List<CourseInfo> jcFineCourse = new ArrayList<CourseInfo>();
                        JSONObject jFineCourse;
                        for (int i = 0; i < jaFineCourse.length(); i++) {
                            jFineCourse = jaFineCourse.optJSONObject(i);
                            if (jFineCourse != null)
                                jcFineCourse.add(new CourseInfo(jFineCourse));
                        }
                        goodGroup.setType(1);
                        goodGroup.bindData(jcFineCourse, 0);
                    }

                    JSONArray jaSysCourse = object.optJSONArray("system_list");
                    if (jaSysCourse != null && jaSysCourse.length() > 0) {
                        List<CourseInfo> jcSysCourse = new ArrayList<CourseInfo>();
                        JSONObject jSysCourse;
                        for (int i = 0; i < jaSysCourse.length(); i++) {
                            jSysCourse = jaSysCourse.optJSONObject(i);
                            if (jSysCourse != null)
                                jcSysCourse.add(new CourseInfo(jSysCourse));
                        }
                        systemGroup.setType(3);
                        systemGroup.bindData(jcSysCourse, 0);
                    }
                    // Course types and ads go to the header, so they are parsed only when the
                    // header exists.
                    if (headHolder != null) {
                        JSONArray jaCpaCourseType = object.optJSONArray("cpa_course_type_list");
                        if (jaCpaCourseType != null && jaCpaCourseType.length() > 0) {
                            List<CourseType> courseTypes = new ArrayList<CourseType>();
                            JSONObject jCpaCourseType;
                            for (int i = 0; i < jaCpaCourseType.length(); i++) {
                                jCpaCourseType = jaCpaCourseType.optJSONObject(i);
                                if (jCpaCourseType != null)
                                    courseTypes.add(new CourseType(jCpaCourseType));
                            }
                            headHolder.setCourseTypes(courseTypes);
                        }
                        JSONArray ads = object.optJSONArray("ad");
                        if (ads != null && ads.length() > 0) {
                            List<AdInfo> adInfos = new ArrayList<>();
                            JSONObject adObj = null;
                            for (int i = 0; i < ads.length(); i++) {
                                adObj = ads.optJSONObject(i);
                                if (adObj != null)
                                    adInfos.add(new AdInfo(adObj));
                            }
                            headHolder.setAdItems(adInfos);
                        }

                    }


                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * Hides both the daily-knowledge block and the knowledge-point block; used when the home
     * request fails.
     */
    private void hideKnowledge() {
        knowledgeLayout.setVisibility(View.GONE);
        knowledgePointLayout.setVisibility(View.GONE);
    }


    private void showFirstDialogDelayed() {
        // The 2000 ms delay is posted on refreshLayout, so the dialog opens after the screen has
        // had time to appear.
        if (OrderHintFragment.shouldShowHint(activity, "first_to_home_fragment")) {// 展示首页对话框
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent arg = new Intent();
                    arg.putExtra("type", "first_to_home_fragment");
                    CustomDialogActivity.launchWithIntent(activity, arg, (short) 21);
                }
            }, 2000);
        }
    }


    /**
     * Rebuilds the tag row from scratch. A null or empty list, or a null layout, returns early and
     * leaves the old tags in place.
     */
    private void fillTags(AutoWrapLayout tagWrapLayout, List<KnowledgeTag> listTags) {
        if (null == listTags || listTags.size() <= 0 || null == tagWrapLayout)
            return;
        tagWrapLayout.removeAllViews();
        for (int i = 0; i < listTags.size(); i++) {
            GradientDrawable normalGD = new GradientDrawable();// 正常状态
            normalGD.setStroke(1, activity.getResources().getColor(R.color.gen_txt_tint_content));
            TextView tag = new TextView(activity);
            tag.setText(listTags.get(i).getName());
            tag.setTextColor(getResources().getColor(R.color.gen_txt_tint_content));
            tag.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            // The first tag is drawn as a square badge in the main color, 22 dp wide and high. For
            // example, at a density of 3 it is 66 by 66 pixels.
            if (i == 0) {
                tag.setBackgroundResource(com.sylera.snail.cpa.R.drawable.home_bg_item_subject_category);
                tag.setTextColor(activity.getResources().getColor(R.color.app_main_color));
                int splWidth = (int) (22 * AppInfo.density);
                tag.setWidth(splWidth);
                tag.setHeight(splWidth);
                tag.setGravity(Gravity.CENTER);
            } else {
                // Other tags get 8/2/8/3 dp padding and a 1-pixel outline in the content text
                // color.
                tag.setPadding((int) (8 * AppInfo.density), (int) (2 * AppInfo.density), (int) (8 * AppInfo.density), (int) (3 * AppInfo.density));
                tag.setBackgroundDrawable(normalGD);
            }
            tagWrapLayout.addView(tag);
        }
    }

    /**
     * Cancels the pending home request and drops the activity reference. After this, onRequestDone
     * returns at its null-activity check.
     */
    public void releaseOnExit() {
        StringUtil.cancelTasks(new Object[]{homeRequest});
        activity = null;
    }

    @Override
    public void onLoadData() {
        super.onLoadData();

        // Re-applies the liked state on return, because it may have changed on another screen.
        if (knowledgeItem != null) {
            collectionImg.setVisibility(knowledgeItem.isNotLiked() ? View.GONE : View.VISIBLE);
        }

        if (pendingRefresh) {
            loadSubjects();
        }

        // The throttle limits how often a return to this screen reloads data. initViews marks the
        // check time, so a return immediately after setup does not refresh again.
        if (CheckThrottle.getInstance().isCheckDue(4)) {
            // reload subjects when the account changes
            String account = UserInfo.getInstance().getPhone();
            // lastAccount is only updated when it differs, so subjects are reloaded once per
            // account change.
            if (lastAccount != null && !lastAccount.equals(account)) {
                lastAccount = account;
                loadSubjects();
            }

            // Any request still in flight is cancelled before autoRefresh starts a new one in
            // onRefresh, so an older response cannot arrive after the newer one.
            if (homeRequest != null) {
                homeRequest.cancel();
            }
            refreshLayout.autoRefresh();
        }
        // Restarts the ad rotation that onPause stops.
        if(headHolder != null){
            headHolder.startAds();
        }
        if (showFirstDialog) {
            showFirstDialogDelayed();
        }
        if(playButton != null){
            // If the player is still on this knowledge point's audio, the button follows the
            // player's state; otherwise it is reset to an idle play icon and the preparing flag is
            // cleared.
            if(knowledgeItem != null && audioInfo != null && AudioPlayerController.getInstance().isSameMedia(0L, knowledgeItem.getCategoryId(), audioInfo.getPartId(), audioInfo.getAudioId())){
                AudioPlayerController.getInstance().bindPlayButtonState(playButton, false);
            }else{
                playButton.setOnClickListener(this);
                playButton.setImageResource(com.sylera.snail.cpa.R.drawable.audio_iv_play);
                playPreparing = false;
            }
        }

    }


    @Override
    public void initViews() {

        super.initViews();
        // The right title-bar icon carries the gen_btn_topright id that onClick matches to open
        // the customer chat.
        createRightIcon(com.sylera.snail.cpa.R.drawable.home_ic_consult).setOnClickListener(this);
        RelativeLayout layout = new RelativeLayout(activity);
        layout.setId(R.id.knowledge_search_group);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The search label sits left of the top-right icon. The margins below are set on the same
        // params object after it is attached, so they still apply.
        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.gen_btn_topright);
        layout.setLayoutParams(layoutParams);
        layoutParams.rightMargin = (int) AppInfo.density;
        layoutParams.leftMargin = (int) (12 * AppInfo.density);
        searchHintView = (TextView) TitleBarViews.createSearchLabel(activity, layout, getString(com.sylera.snail.cpa.R.string.knowledge_search_hint_txt));
        titleLayout.addView(layout);
        layout.setOnClickListener(this);

        // Refresh drives the home request; load-more is turned off because the page is not paged.
        refreshLayout = (SmartRefreshLayout) rootView.findViewById(R.id.gen_empty_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setEnableLoadmore(false);
        refreshLayout.setBackgroundResource(R.color.app_main_bg);

        // 每日知识讲
        knowledgeLayout = (RelativeLayout) rootView.findViewById(com.sylera.snail.cpa.R.id.knowledge_rl);
        // 知识点
        knowledgePointLayout = (RelativeLayout) rootView.findViewById(com.sylera.snail.cpa.R.id.knowledge_point_rl);
        // 标题
        knowledgeTitle = (TextView) rootView.findViewById(com.sylera.snail.cpa.R.id.title_knowledge_point);
        // 喜欢或取消喜欢
        collectionImg = (ImageView) rootView.findViewById(com.sylera.snail.cpa.R.id.knowledge_collection_img);
        // 播放按钮
        playButton = (ImageView) rootView.findViewById(com.sylera.snail.cpa.R.id.media_iv_play);
        playButton.setOnClickListener(this);

        // 标签
        wrapLayout = (AutoWrapLayout) rootView.findViewById(com.sylera.snail.cpa.R.id.autoWrapLayout);

        LinearLayout homeHeadLayout = (LinearLayout) rootView.findViewById(com.sylera.snail.cpa.R.id.home_head_view_ll);
        // The header holder receives this fragment as its listener, so its clicks arrive in
        // onUiEvent.
        headHolder = new HomeHeadHolder(activity, this, homeHeadLayout);

        // 本周学习
        freeGroup = (HomeRecyclerViewChild) rootView.findViewById(com.sylera.snail.cpa.R.id.home_ke_free_group);
        freeGroup.setUIEventListener(this);

        // 精品课程
        goodGroup = (HomeRecyclerViewChild) rootView.findViewById(com.sylera.snail.cpa.R.id.home_ke_good_group);
        goodGroup.setUIEventListener(this);

        // 系统课程
        systemGroup = (HomeRecyclerViewChild) rootView.findViewById(com.sylera.snail.cpa.R.id.home_ke_system_group);
        systemGroup.setUIEventListener(this);

        // Cached content is shown first. The throttle time is then recorded so the first
        // onLoadData does not repeat the refresh.
        loadCache();
        CheckThrottle.getInstance().setLastCheckTime(4, false);
        // 加载弹窗广告
        popupTask = new OpeningAdLoader(this, activity, 10, (short) 514);
        popupTask.start();

        knowledgeLayout.setOnClickListener(this);
        knowledgePointLayout.setOnClickListener(this);
        rootView.findViewById(com.sylera.snail.cpa.R.id.txt_knowledge_point_all).setOnClickListener(this);
        rootView.findViewById(com.sylera.snail.cpa.R.id.home_iv_select_subject).setOnClickListener(this);

        emptyView = LayoutInflater.from(activity).inflate(com.sylera.snail.cpa.R.layout.home_empty_view, null);
        // Runs last, after every view exists, because it reads the header and may trigger
        // refreshLayout.
        loadSubjects();
    }

    @Override
    public void onRequestDone(short code) {

        // Responses that arrive after releaseOnExit are dropped.
        if (null == activity)
            return;

        switch (JsonApiRequest.getCode(code)) {
            case 514:
                if (popupTask != null && activity != null) {
                    com.belrefen.ad.AdInfo cachedAd = popupTask.cachedAd;
                    // The popup is shown only when an ad was fetched, no floating ad is already
                    // pending, and the display counter allows this ad id. Otherwise the
                    // first-visit dialog is scheduled.
                    if (cachedAd != null && FloatAdFragment.adInfo == null && AdDisplayCounter.shouldDisplayAd(activity, cachedAd.getFid())) {
                        FloatAdFragment.adInfo = cachedAd;
                        CustomDialogActivity.launch(activity, (short) 4);
                        showFirstDialog = false;
                    } else {
                        showFirstDialogDelayed();
                    }
                    popupTask = null;
                }
                break;
            case 512:
                // The refresh spinner is stopped before the result is checked, so it also ends on
                // failure.
                refreshLayout.finishRefresh();
                if (null != homeRequest) {
                    switch (JsonApiRequest.getErrorType(code)) {
                        default:
                            // Any non-zero error type hides the knowledge blocks and shows the
                            // request's message.
                            hideKnowledge();

                            showToast(homeRequest.message);
                            break;
                        case 0:
                            // Error type 0 writes the response to the cache, so loadCache can
                            // rebuild this state on the next start.
                            if (isAdded()) {
                                // A response flagged as logged-out clears the local user before
                                // anything is saved.
                                if (homeRequest.loggedOut) {
                                    UserInfo.getInstance().reset(activity);
                                }
                                if (null != activity) {
                                    SubjectCache.saveHome(activity, homeRequest.getResponse());
                                    SubjectCache.saveSubjects(activity, homeRequest.getSubjectListJson());
                                }
                                knowledgeItem = homeRequest.getKnowledgePoint();
                                if (knowledgeItem != null) {
                                    knowledgeLayout.setVisibility(View.VISIBLE);
                                    knowledgePointLayout.setVisibility(View.VISIBLE);
                                    knowledgeTitle.setText(knowledgeItem.getTitle());
                                    // 音频播放
                                    audioInfo = knowledgeItem.getAudio();
                                    if (audioInfo != null) {
                                        playButton.setVisibility(View.VISIBLE);
                                        // Same rule as in onLoadData: keep the live player state
                                        // if this audio is already loaded, otherwise show the idle
                                        // play icon.
                                        if(knowledgeItem != null && audioInfo != null && AudioPlayerController.getInstance().isSameMedia(0L, knowledgeItem.getCategoryId(), audioInfo.getPartId(), audioInfo.getAudioId())){
                                            AudioPlayerController.getInstance().bindPlayButtonState(playButton, false);
                                        }else{
                                            playButton.setOnClickListener(this);
                                            playButton.setImageResource(com.sylera.snail.cpa.R.drawable.audio_iv_play);
                                            playPreparing = false;
                                        }
                                    } else {
                                        playButton.setVisibility(View.GONE);
                                    }

                                    // 收藏过
                                    collectionImg.setVisibility(knowledgeItem.isNotLiked() ? View.GONE : View.VISIBLE);
                                    // 填充标签
                                    List<KnowledgeTag> tags = knowledgeItem.getTags();
                                    if (tags == null) {
                                        tags = new ArrayList<>();
                                    }
                                    // Prepends a tag holding the first character of the subject
                                    // name, so fillTags draws it as the square badge.
                                    KnowledgeTag subjectTag = new KnowledgeTag();
                                    subjectTag.setName(knowledgeItem.getSubjectName().substring(0, 1));
                                    tags.add(0, subjectTag);
                                    if (tags != null && tags.size() > 0)
                                        fillTags(wrapLayout, tags);
                                    else
                                        wrapLayout.removeAllViews();
                                } else {
                                    // 该科目没有知识点
                                    knowledgeLayout.setVisibility(View.GONE);
                                    knowledgePointLayout.setVisibility(View.GONE);
                                }
                                //本周学习
                                List<CourseInfo> thisStudyList = homeRequest.getThisStudyList();
                                freeGroup.setType(2);
                                freeGroup.bindData(thisStudyList, 0);

                                //精品课程
                                List<CourseInfo> bestList = homeRequest.getResult();
                                goodGroup.setType(1);
                                goodGroup.bindData(bestList, 0);

                                //系统课程
                                systemGroup.setType(3);
                                systemGroup.bindData(homeRequest.getSystemList(), 0);
                                if (headHolder != null) {
                                    headHolder.setCourseTypes(homeRequest.getCpaCourseTypes());
                                    headHolder.setAdItems(homeRequest.getAds());
                                }
                            }

                            break;
                    }
                }
                break;
        }
    }

    @Override
    public void onUiEvent(short event, Object... args) {
        switch (event) {
            case 131:
                hideLoadingDialog();
                // Plays the downloaded file returned by the downloader. The player is then tagged
                // with course 0 and this point's category, so isSameMedia can match it later.
                if(args.length > 0 && audioInfo != null && knowledgeItem != null) {
                    AudioDownInfo audio = (AudioDownInfo) args[0];
                    if (audio != null && !StringUtil.isEmpty(audio.getFilePath())) {
                        AudioPlayerController.getInstance().playMedia(audio.getFilePath(), audio.getKeyIv(), audio.getAudioName());
                        AudioPlayerController.getInstance().courseId = 0;
                        AudioPlayerController.getInstance().chapterId = knowledgeItem.getCategoryId();
                        AudioPlayerController.getInstance().playOnLoad = false;
                        AudioPlayerController.getInstance().bindPlayButton(playButton);
                    }
                }
                break;
            case 132:
                // The download failed; clears the preparing flag so the next tap can retry.
                playPreparing = false;
                showToast(com.sylera.snail.cpa.R.string.down_hint_net_err);
                hideLoadingDialog();
                break;
            case 133:
                // Plays from a path, key and name passed directly. The key must be non-empty, and
                // the player is tagged the same way as above.
                if (args.length > 2 && knowledgeItem != null) {
                    String path = (String) args[0];
                    String keyIv = (String) args[1];
                    String audioName = (String) args[2];
                    if (!StringUtil.isEmpty(path) && !StringUtil.isEmpty(keyIv)) {
                        AudioPlayerController.getInstance().playMedia(path, keyIv, audioName);
                        AudioPlayerController.getInstance().courseId = 0;
                        AudioPlayerController.getInstance().chapterId = knowledgeItem.getCategoryId();
                        AudioPlayerController.getInstance().playOnLoad = false;
                        AudioPlayerController.getInstance().bindPlayButton(playButton);
                    }
                }
                break;
            case 135:
                showLoadingDialog();
                break;
            // Opens the course screen for the current subject. The local courseType hides the
            // field, which keeps its value.
            case 85: {
                Object arg = args[0];
                if (arg instanceof Integer) {
                    Intent intent = new Intent();
                    intent.putExtra("subjectId", subjectId);

                    int courseType = (Integer) arg;
                    intent.putExtra("course_type", courseType);

                    CourseActivity.launchWithIntent(activity, intent, (short) 621);
                }
                break;
            }
            case 204:
                if (args != null && args.length > 1) {
                    int kind = (int) args[0];

                    // kind 4 switches the subject, any other kind the course type
                    if (kind == 4) {
                        subjectId = (int) args[1];
                    } else {
                        courseType = (int) args[1];
                    }

                    refreshLayout.autoRefresh();
                }
                break;
            case 1000:
                if (null == args || args.length <= 0) {
                    break;
                }
                AdInfo adInfo = (AdInfo) args[0];
                if (adInfo != null)
                    switch (adInfo.getType()) {
                        // Ad type 11 opens the course whose id is the ad's fid. Other types open a
                        // web page only when the ad is marked as a URL and the URL is non-empty.
                        case 11:
                            CourseInfo course = new CourseInfo();
                            course.setCourseId(adInfo.getFid());
                            CourseSelector.getInstance().openCourse(course, activity);
                            break;
                        default:
                            if (adInfo.isUrl() && !StringUtil.isEmpty(adInfo.getUrl())) {
                                AnalyticsUtil.recordSimpleEvent(activity, "homeRollAd");
                                WebViewActivity.startWithShare(adInfo.getUrl(), adInfo.getTitle(), activity, adInfo.getPicUrl(), adInfo.getSummary());
                            }
                            break;
                    }
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return com.sylera.snail.cpa.R.layout.home_fm;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gen_btn_topright:
                UdeskAPI.openChat(activity, UserInfo.getInstance());
                break;
            case R.id.knowledge_search_group:
                CourseActivity.launch(activity, (short) 608);
                break;
            case com.sylera.snail.cpa.R.id.txt_knowledge_point_all:
                CourseActivity.launch(activity, (short) 606);
                break;
            case com.sylera.snail.cpa.R.id.knowledge_point_rl:
                // The knowledge item is passed to the details screen through the global map, not
                // the launch intent.
                CpaApplication.getInstance().getGlobalMap().put("knowledge_details", knowledgeItem);
                CourseActivity.launch(activity, (short) 609);

                break;
            case com.sylera.snail.cpa.R.id.media_iv_play:
                // Blocks repeated taps while a download is preparing.
                if(playPreparing){
                    showToast(com.sylera.snail.cpa.R.string.media_hint_res_preparing);
                    return;
                }
                if(knowledgeItem != null){
                    audioInfo = knowledgeItem.getAudio();
                    if(audioInfo != null){
                        // On Wi-Fi the download starts at once; on other networks the user must
                        // confirm first. Both paths share the lazily created downloader.
                        if (StringUtil.isWifi(activity)) {
                            playPreparing = true;
                            if (downloader == null) {
                                downloader = new ResourceDownloader(HomeFragment.this);
                            }
                            downloader.download(audioInfo);
                        } else {
                            ConfirmDialogFragment fragment = new ConfirmDialogFragment();
                            fragment.setMessage(getString(com.sylera.snail.cpa.R.string.down_hint_not_wifi))
                                    .setListener(new ConfirmDialogFragment.ConfirmListener() {
                                        @Override
                                        public void onCancel() {
                                        }

                                        @Override
                                        public void onConfirm() {
                                            playPreparing = true;
                                            if (downloader == null) {
                                                downloader = new ResourceDownloader(HomeFragment.this);
                                            }
                                            downloader.download(audioInfo);
                                        }
                                    }).show(getFragmentManager());
                        }
                    }
                }
                break;
            case com.sylera.snail.cpa.R.id.home_iv_select_subject://切换课程
                // Logged-out users are sent to the account screen, and pendingRefresh stays
                // unchanged.
                if (!UserInfo.getInstance().isLoggedIn()) {
                    AccountActivity.launch(activity, (short) 1);
                    break;
                }
                CourseActivity.launch(activity, (short) 610);
                // Makes the next onLoadData reload subjects and refresh for the newly picked
                // subject.
                pendingRefresh = true;
                break;
        }
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        // Each refresh builds a new request with the current subjectId, and its result comes back
        // to onRequestDone under code 512.
        homeRequest = new HomeIndexRequest(this, subjectId, (short) 512);
        homeRequest.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the ad rotation while the screen is hidden; onLoadData starts it again.
        if(headHolder != null){
            headHolder.stopAds();
        }
    }
}
