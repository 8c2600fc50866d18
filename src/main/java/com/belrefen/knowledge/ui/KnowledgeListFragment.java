/*
 * Shows a paged list of knowledge points filtered by a row of subject tabs and a row of category
 * tabs, and plays a point's audio when its play button is tapped. Subject tabs come from the
 * cached subject list. Selecting one stores it on the user and then requests that subject's
 * categories and the first page of points. Request results arrive in onRequestDone, keyed by
 * request code, and fill either the adapter or the category tabs. Playback runs through onUiEvent:
 * a tap downloads the audio, directly on Wi-Fi or after a confirm dialog, and later events start
 * the shared audio player.
 */
package com.belrefen.knowledge.ui;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylera.snail.cpa.R;

import com.belrefen.account.Subject;
import com.belrefen.account.UserInfo;
import com.belrefen.common.adapter.HeaderFooterAdapter;
import com.belrefen.common.base.ConfirmDialogFragment;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.base.TitleBarFragment;
import com.belrefen.common.base.TitleBarViews;
import com.belrefen.common.util.AppInfo;
import com.belrefen.common.util.StringUtil;
import com.belrefen.download.model.AudioDownInfo;
import com.belrefen.home.main.AudioPlayerController;
import com.belrefen.home.main.FloatPlayerWindow;
import com.belrefen.knowledge.list.KnowledgePointAdapter;
import com.belrefen.knowledge.list.ResourceDownloader;
import com.belrefen.knowledge.model.KnowledgeAudio;
import com.belrefen.knowledge.model.KnowledgeItem;
import com.belrefen.knowledge.model.KnowledgeTag;
import com.belrefen.knowledge.request.ClassifyRequest;
import com.belrefen.knowledge.request.KnowledgeListRequest;
import com.belrefen.util.cache.SubjectCache;
import com.belrefen.util.empty.EmptyView;
import com.belrefen.util.http.ResponseCallback;
import com.belrefen.util.ui.listener.UiEventListener;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadmoreListener;
import com.sylera.snail.cpa.CourseActivity;

import java.io.File;
import java.util.List;

/**
 * 知识点列表播放页面
 */
public class KnowledgeListFragment extends TitleBarFragment implements TabLayout.OnTabSelectedListener, ResponseCallback, UiEventListener, OnRefreshLoadmoreListener {

    //search bar
    private EditText searchEdit;
    /**
     * tabLayout holds subjects and categoryTabLayout holds the categories of the selected subject.
     * Each tab's tag is a KnowledgeTag that tells which row it belongs to.
     */
    private TabLayout tabLayout, categoryTabLayout;
    private RecyclerView recyclerView;
    private KnowledgePointAdapter knowledgeAdapter;
    private SmartRefreshLayout refreshLayout;
    private EmptyView emptyView;
    /**
     * Next page to request, starting at 1. It goes up by one after each non-empty page and is
     * reset to 1 by a refresh or any tab selection; for example, after pages 1 and 2 have loaded
     * it is 3, so load-more asks for page 3.
     */
    private int pageIndex = 1;
    /**
     * A categoryId of 0 means the "all" tab, which onRequestDone puts at the front of the category
     * row.
     */
    private int subjectId, categoryId;
    /**
     * Phone of the user the subject tabs were last built for. onResume compares it with the
     * current phone and rebuilds the subject tabs when the two differ.
     */
    private String cacheKey = "";
    /**
     * knowledgeTask is the request whose result onRequestDone reads. knowledgeTaskRef keeps the
     * one last started so the next request can cancel it first.
     */
    private KnowledgeListRequest knowledgeTaskRef, knowledgeTask;
    /**
     * Same pairing as the list requests, used for category requests.
     */
    private ClassifyRequest categoryTaskRef, categoryTask;

    /**
     * Play button of the item whose audio is being prepared. The player binds its state to this
     * button once the audio is ready.
     */
    private ImageView playButton;
    /**
     * Item the user last tapped. Events 131 and 133 play audio only while both it and playButton
     * are set.
     */
    private KnowledgeItem selectedPoint;
    private ResourceDownloader resourceDownloader;

    //下载资源之前，保障资源对象的唯一性
    private boolean preparing = false;


    /**
     * Rebuilds the subject tabs from the subject cache. With no cached subjects, the existing tabs
     * are left as they are.
     */
    private void loadSubject() {
        List<Subject> list = SubjectCache.getSubjects(activity);
        if (list != null && list.size() > 0) {
            fillTabs(tabLayout, list, true);
        }
    }


    /**
     * Acts only when the first page is empty or failed: it clears the list, adds the empty view as
     * a footer unless one is already present, and turns off load-more. On later pages it does
     * nothing, so earlier pages stay visible.
     */
    private void totalEmpty() {
        if (pageIndex == 1) {
            knowledgeAdapter.clearItems();
            if (knowledgeAdapter.getFooterCount() <= 0) {
                knowledgeAdapter.addFooterView(emptyView.getView());
            }
            refreshLayout.setEnableLoadmore(false);
        }
    }

    /**
     * Builds one custom TextView tab per entry of list, which holds Subject objects when isSubject
     * is true and KnowledgeTag objects otherwise. The selection listener is detached while tabs
     * are added and is attached again only at the end. For subjects, the tab matching the user's
     * stored subject is selected before that point.
     */
    private void fillTabs(TabLayout tabLayout, List list, boolean isSubject) {
        // Index 0 is the color when the tab is not selected and index 1 when it is, matching the
        // states array. Only category tabs use it.
        final int[] colors = {getResources().getColor(R.color.gen_txt_title), getResources().getColor(com.sylera.snail.cpa.R.color.gen_subject_selected)};
        final int[][] states = {{-android.R.attr.state_selected}, {android.R.attr.state_selected},};
        float density = getResources().getDisplayMetrics().density;
        tabLayout.removeAllTabs();
        tabLayout.setOnTabSelectedListener(null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        // Category tabs are 25 dp tall, converted to pixels by density; at density 2 that is 50
        // px.
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) (25 * density));
        TabLayout.Tab tab;
        TextView title;
        // Position of the tab for the user's current subject. It stays 0 if no subject matches, so
        // the first tab is selected.
        int index = 0;
        KnowledgeTag tag;

        for (int i = 0; i < list.size(); i++) {
            title = new TextView(activity);

            if (isSubject) {
                title.setTextColor(Color.BLACK);
                title.setLayoutParams(params);
                title.setGravity(Gravity.CENTER);
                title.setBackgroundResource(com.sylera.snail.cpa.R.drawable.gen_sel_select_subject);
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                title.setText(((Subject) list.get(i)).getName());
            } else {
                title.setText(((KnowledgeTag) list.get(i)).getName());
                title.setTextColor(new ColorStateList(states, colors));
                title.setLayoutParams(params2);
                title.setPadding((int) (15 * density), 0, (int) (15 * density), 0);
                title.setBackgroundResource(com.sylera.snail.cpa.R.drawable.know_sel_tab_app_color_circle_bg);
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                // Marks the first category view, the "all" entry, as selected so its text shows
                // the selected color.
                if (i == 0) {
                    title.setSelected(true);
                }
            }

            title.setGravity(Gravity.CENTER);

            tab = tabLayout.newTab();
            tab.setCustomView(title);

            tag = new KnowledgeTag();

            if (isSubject) {
                tag.setCategoryTab(false);
                int subjectId = ((Subject) list.get(i)).getSubjectId();
                // Only subject tabs check against the user's stored subject to choose the initial
                // selection.
                if (subjectId == UserInfo.getInstance().getSubjectId()) {
                    index = i;
                }
                tag.setTagId(subjectId);
                tag.setName(((Subject) list.get(i)).getName());
            } else {
                // Category tags keep only the id. onTabSelected reads the name only from subject
                // tags.
                tag.setCategoryTab(true);
                tag.setTagId(((KnowledgeTag) list.get(i)).getTagId());
            }

            tab.setTag(tag);
            tabLayout.addTab(tab);
        }

        if (isSubject) {
            // This selection happens while the listener is still null, so it does not call
            // onTabSelected. The list itself is requested by the refresh that initViews starts.
            tabLayout.getTabAt(index).select();
        }

        tabLayout.setOnTabSelectedListener(this);
    }

    /**
     * Cancels any list request still tracked, then starts one for the current subjectId,
     * categoryId and pageIndex. pageIndex is advanced only when a non-empty response arrives.
     */
    public void requestKnowledge() {
        if (knowledgeTaskRef != null) {
            knowledgeTaskRef.cancel();
        }
        // 257: knowledge point list request
        knowledgeTask = new KnowledgeListRequest(this, subjectId, categoryId, pageIndex, (short) 257);
        knowledgeTask.start();
        knowledgeTaskRef = knowledgeTask;
    }

    /**
     * Cancels any category request still tracked and asks for the categories of subjectId.
     * onRequestDone uses the result to rebuild categoryTabLayout.
     */
    public void requestCategories() {
        if (categoryTaskRef != null) {
            categoryTaskRef.cancel();
        }
        // 258: knowledge category request
        categoryTask = new ClassifyRequest(this, subjectId, (short) 258);
        categoryTask.start();
        categoryTaskRef = categoryTask;
    }


    @Override
    protected int getLayoutId() {
        return com.sylera.snail.cpa.R.layout.knowledge_list_fm;
    }

    /**
     * Builds the title-bar search box and wires the refresh layout and the list. It then requests
     * categories and starts an automatic refresh, whose onRefresh asks for the first page.
     */
    @Override
    public void initViews() {
        super.initViews();
        //title bar
        createBackButton();
        RelativeLayout mSearchBar = new RelativeLayout(activity);
        mSearchBar.setId(R.id.knowledge_search_group);
        mSearchBar.setOnClickListener(this);
        RelativeLayout.LayoutParams searchBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        searchBarParams.addRule(RelativeLayout.RIGHT_OF, R.id.gen_btn_topleft);
        mSearchBar.setLayoutParams(searchBarParams);
        // The margins are set after setLayoutParams, which still works because the view keeps this
        // same params object and is added to the title bar afterwards.
        searchBarParams.rightMargin = (int) (12 * AppInfo.density);
        searchBarParams.leftMargin = (int) AppInfo.density;

        searchEdit = (EditText) TitleBarViews.createSearchInput(activity, mSearchBar, getString(com.sylera.snail.cpa.R.string.knowledge_search_hint_txt), false);
        searchEdit.setOnClickListener(this);
        titleLayout.addView(mSearchBar);


        tabLayout = (TabLayout) contentView.findViewById(com.sylera.snail.cpa.R.id.knowledge_tab_layout);
        categoryTabLayout = (TabLayout) contentView.findViewById(com.sylera.snail.cpa.R.id.knowledge_category_tab_layout);
        refreshLayout = (SmartRefreshLayout) contentView.findViewById(R.id.gen_empty_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadmoreListener(this);

        loadSubject();

        knowledgeAdapter = new KnowledgePointAdapter(null, this);
        recyclerView = (RecyclerView) contentView.findViewById(com.sylera.snail.cpa.R.id.recyclerview_knowledge_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(knowledgeAdapter);
        recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);

        // The starting subject is read from the user, the same value fillTabs used to pick the
        // selected subject tab.
        subjectId = UserInfo.getInstance().getSubjectId();

        requestCategories();
        // Calls onRefresh, which resets pageIndex to 1 and requests the first page.
        refreshLayout.autoRefresh();///自动刷新

        // totalEmpty and onRequestDone use this view as the list's footer.
        emptyView = new EmptyView();
        emptyView.setContext(getContext());
        emptyView.buildView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gen_btn_topleft: {/// 返回
                finishActivity();
            }
            break;
            case R.id.knowledge_search_group:
            // Tapping the search bar or the input does not search here; it opens CourseActivity
            // with code 608.
            case R.id.knowledge_search_edittext: { ////标题按钮跳转页面
                CourseActivity.launch(activity, (short) 608);
            }
            break;
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Any tab change restarts paging from the first page.
        pageIndex = 1;
        KnowledgeTag tag = (KnowledgeTag) tab.getTag();

        if (tag.isCategoryTab()) {
            this.categoryId = tag.getTagId();
        } else {
            // A subject tab resets the category to 0, stores the subject on the user and reloads
            // that subject's categories, whose tabs then replace the old ones.
            this.categoryId = 0;
            this.subjectId = tag.getTagId();
            UserInfo.getInstance().setSubjectId(this.subjectId);
            UserInfo.getInstance().setDefaultSubjectName(tag.getName());

            requestCategories();
        }

        // For a subject tab, this list request goes out at once with categoryId 0, before the new
        // category tabs arrive.
        requestKnowledge();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onLoadmore(RefreshLayout refreshLayout) {
        // pageIndex already points past the last loaded page, so no increment is needed here.
        requestKnowledge();
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        pageIndex = 1;
        requestKnowledge();
        // Load-more is re-enabled because totalEmpty turns it off when the first page is empty.
        this.refreshLayout.setEnableLoadmore(true);
    }

    @Override
    public void onRequestDone(short id) {
        // The id packs a request code and an error type, which JsonApiRequest splits apart. An
        // error type of 0 is treated as success and any other value shows the request's message.
        short requestCode = JsonApiRequest.getCode(id);
        short errorType = JsonApiRequest.getErrorType(id);
        List<KnowledgeItem> items = null;
        List<KnowledgeTag> tags = null;
        switch (requestCode) {
            case 257: { // knowledge point list
                // Both spinners are stopped, whichever of refresh or load-more started the
                // request.
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadmore();

                if (knowledgeTask != null) {
                    switch (errorType) {
                        case 0: {
                            items = knowledgeTask.getResult();
                            // A non-empty page removes the empty footer, replaces the list on page
                            // 1 or appends to it otherwise, and advances pageIndex. An empty or
                            // failed page goes to totalEmpty, which acts only on page 1.
                            if (items != null && items.size() > 0) {
                                this.refreshLayout.setEnableLoadmore(true);
                                // Only the empty view is ever added as a footer in this class, so
                                // it is the footer removed here.
                                if (knowledgeAdapter.getFooterCount() > 0) {
                                    knowledgeAdapter.removeFooterView(emptyView.getView());
                                }
                                if (pageIndex == 1) {
                                    knowledgeAdapter.setItems(items);
                                } else {
                                    knowledgeAdapter.addItems(items);
                                }
                                pageIndex++;
                            } else {
                                totalEmpty();
                            }
                        }
                        break;
                        default: {
                            totalEmpty();
                            showToast(knowledgeTask.message);
                        }
                    }
                }
            }
            break;

            case 258: { // knowledge categories
                if (categoryTask != null) {
                    switch (errorType) {
                        case 0: {
                            tags = categoryTask.getResult();
                            if (tags != null && tags.size() > 0) {
                                // An "all" tag with id 0 is put first, so selecting it clears the
                                // category filter.
                                KnowledgeTag tag = new KnowledgeTag();
                                tag.setName(getString(com.sylera.snail.cpa.R.string.course_type_all));
                                tag.setTagId(0);
                                tags.add(0, tag);

                                categoryTabLayout.setVisibility(View.VISIBLE);
                                fillTabs(categoryTabLayout, tags, false);
                            } else {
                                // With no categories, the tab row is hidden and totalEmpty handles
                                // the list.
                                categoryTabLayout.setVisibility(View.GONE);
                                totalEmpty();
                            }
                        }
                        break;
                        default: {
                            totalEmpty();
                            showToast(categoryTask.message);
                        }
                    }
                }
            }
            break;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        String tKey = UserInfo.getInstance().getPhone();
        // Subject tabs are rebuilt only when the current phone differs from cacheKey. cacheKey is
        // then updated, so later resumes by the same user skip the rebuild.
        if (cacheKey != null && !cacheKey.equals(tKey)) {
            cacheKey = tKey;
            loadSubject();
        }
        FloatPlayerWindow.getInstance().updateWindowPosition(true);
        if (knowledgeAdapter != null) {
            // Rebinds every row when the page comes back into view.
            knowledgeAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onUiEvent(short id, Object... param) {
        // 703 starts preparing a tapped item's audio. 131 and 133 end preparation and play a file,
        // 132 ends it with a network-error toast, 134 records a selected item and 135 shows the
        // loading dialog.
        switch (id) {
             /*=====================媒体播放状态===========================*/

            case 131: {
                this.preparing = false;
                hideLoadingDialog();
                // param[0] is an AudioDownInfo. Playback needs a non-empty file path; playOnLoad
                // and bindPlayButtonState tie the tapped button to the player.
                if (param.length > 0 && playButton != null && selectedPoint != null) {
                    AudioDownInfo audio = (AudioDownInfo) param[0];
                    if (audio != null && !StringUtil.isEmpty(audio.getFilePath())) {
                        AudioPlayerController.getInstance().playMedia(audio.getFilePath(), audio.getKeyIv(), audio.getAudioName());
                        AudioPlayerController.getInstance().playOnLoad = true;
                        AudioPlayerController.getInstance().bindPlayButtonState(playButton, true);
                    }
                }
            }
            break;

            case 132: {
                this.preparing = false;
                showToast(com.sylera.snail.cpa.R.string.down_hint_net_err);
                hideLoadingDialog();
            }
            break;
            case 133: {
                this.preparing = false;
                // Here the file path, keyIv and name arrive as three strings. Playback starts only
                // when the path and keyIv are non-empty and the file exists with a length above
                // zero.
                if (param.length > 2 && playButton != null && selectedPoint != null) {
                    String filePath = (String) param[0];
                    String keyIv = (String) param[1];
                    String audioName = (String) param[2];
                    if (StringUtil.isEmpty(filePath) || StringUtil.isEmpty(keyIv)) {
                        // Leaves onUiEvent early; preparing was already cleared above.
                        return;
                    }
                    File file = new File(filePath);
                    if (file.exists() && file.length() > 0) {
                        AudioPlayerController.getInstance().playMedia(filePath, keyIv, audioName);
                        AudioPlayerController.getInstance().playOnLoad = true;
                        AudioPlayerController.getInstance().bindPlayButtonState(playButton, true);
                    }
                }
            }
            break;
            case 134: {
                if (param.length >= 1 && param[0] != null && param[0] instanceof KnowledgeItem) {
                    selectedPoint = (KnowledgeItem) param[0];
                }
            }
            break;
            case 135: {
                showLoadingDialog();
            }
            break;
            case 703: {
                if (param.length >= 1 && param[0] instanceof KnowledgeItem) {
                    KnowledgeItem tmp = (KnowledgeItem) param[0];
                    // Tapping a different item redraws the previously selected row and clears
                    // preparing, so the new tap can start its own download.
                    if (selectedPoint != null && selectedPoint != tmp) {
                        try {
                            HeaderFooterAdapter adapter = (HeaderFooterAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                int index = adapter.getItems().indexOf(selectedPoint);
                                // Item positions are offset by the header rows; with one header,
                                // item 3 is at row 4.
                                adapter.notifyItemChanged(index + adapter.getHeaderCount());
                            }
                            preparing = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    selectedPoint = tmp;
                    final KnowledgeAudio audio = selectedPoint.getAudio();
                    if (audio != null) {
                        // A repeated tap while a download is pending only shows a toast. preparing
                        // is cleared by events 131, 132 and 133, by cancelling the dialog, or by
                        // tapping another item.
                        if (preparing) {
                            showToast(com.sylera.snail.cpa.R.string.media_hint_res_preparing);
                            return;
                        }
                        this.preparing = true;
                        // param[1] is the tapped play button, which the later playback events bind
                        // to.
                        playButton = (ImageView) param[1];
                        if (playButton != null) {
                            //检测网络
                            if (StringUtil.isWifi(activity)) {
                                // The downloader is created once and reused for later taps, on
                                // Wi-Fi here or after confirming in the dialog.
                                if (resourceDownloader == null) {
                                    resourceDownloader = new ResourceDownloader(this);
                                }
                                resourceDownloader.download(audio);
                            } else {
                                //提醒用户
                                new ConfirmDialogFragment().setMessage(getString(com.sylera.snail.cpa.R.string.down_hint_not_wifi))
                                        .setListener(new ConfirmDialogFragment.ConfirmListener() {
                                            @Override
                                            public void onCancel() {
                                                // Declining ends preparation so another tap can try
                                                // again.
                                                preparing = false;
                                            }

                                            @Override
                                            public void onConfirm() {
                                                // Confirming downloads over the current network.
                                                // preparing stays true until one of the playback
                                                // events clears it.
                                                if (resourceDownloader == null) {
                                                    resourceDownloader = new ResourceDownloader(KnowledgeListFragment.this);
                                                }
                                                resourceDownloader.download(audio);
                                            }
                                        }).show(getFragmentManager());
                            }
                        }
                    }
                }
            }
            break;
        }

    }
}
