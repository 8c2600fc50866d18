/*
 * A shared FAQ list screen that drives a ListPresenter for paged loading and a LikePresenter for
 * toggling likes, acting as the view for both. Subclasses pick the list type in loadData.
 * initViews calls it after the presenters exist and before autoRefresh, which runs onRefresh to
 * load page 1. Adapter row events arrive in onUiEvent. A like toggle changes the item at once and
 * keeps the question and position so onLikeFailed can undo it. A row tap hands the item to
 * FaqManager and records position so subclasses can patch the row on return.
 */
package com.belrefen.faq.ui;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import cn.udesk.api.UdeskAPI;

import com.belrefen.account.UserInfo;
import com.belrefen.faq.adapter.FaqListAdapter;
import com.belrefen.faq.adapter.FaqManager;
import com.belrefen.faq.adapter.FaqSpacingDecoration;
import com.belrefen.faq.contract.FaqListView;
import com.belrefen.faq.contract.LikeView;
import com.belrefen.faq.model.Question;
import com.belrefen.faq.presenter.LikePresenter;
import com.belrefen.faq.presenter.ListPresenter;
import com.belrefen.home.view.TabHorizontalBar;
import com.belrefen.util.ui.ClickableBaseFragment;
import com.belrefen.util.ui.listener.UiEventListener;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadmoreListener;
import com.sylera.snail.cpa.AccountActivity;
import com.sylera.snail.cpa.FaqActivity;
import com.sylera.snail.cpa.R;

import java.util.List;

/**
 * <p>
 * FAQ 基础列表
 * </p>
 *
 */
public abstract class FaqBaseFragment extends ClickableBaseFragment implements LikeView, FaqListView, UiEventListener, OnRefreshLoadmoreListener {


    private SmartRefreshLayout refreshLayout;
    private RecyclerView       recyclerView;
    protected FaqListAdapter adapter;
    protected ListPresenter  listPresenter;
    private LikePresenter    likePresenter;
    private TabHorizontalBar tabBar;
    /**
     * The item whose like request is in flight, or null. It is cleared when the request succeeds
     * or is rolled back.
     */
    private Question         question;
    /**
     * Adapter index of the row last liked or opened, or -1 when there is none. Subclasses read it
     * in onLoadData and onLikeSucceeded.
     */
    protected int            position = -1;

    protected abstract void loadData();

    @Override
    protected int getLayoutId() {
        return R.layout.faq_fm_base_recycler;
    }

    @Override
    public void initViews() {
        super.initViews();
        tabBar = rootView.findViewById(R.id.faq_tab_base);

        refreshLayout = rootView.findViewById(R.id.gen_empty_refresh_layout);
        refreshLayout.setOnRefreshLoadmoreListener(this);

        likePresenter = new LikePresenter();
        likePresenter.setView(this);
        listPresenter = new ListPresenter();
        listPresenter.setView(this);
        // Must come after listPresenter is created, since subclasses call setType on it. It must
        // also precede autoRefresh so the first load uses that type.
        loadData();
        refreshLayout.autoRefresh();

        adapter = new FaqListAdapter(null);
        adapter.setListener(this);
        recyclerView = rootView.findViewById(R.id.faq_rv_base);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new FaqSpacingDecoration());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (v.getId() == R.id.gen_btn_topright) {
            UdeskAPI.openChat(getActivity(), UserInfo.getInstance());
        } else if (id == R.id.gen_btn_topleft) {
            finishActivity();
        }
    }

    @Override
    public void onLikeSucceeded(String msg, String action, int allLikeNum) {
        question = null;
        position = -1;
    }

    @Override
    public void onLikeFailed(String msg, String action, short errType) {
        showToast(msg);
        if (errType == 8192) {
            showNoNetwork();
        }
        // The item is found again by identity in the current list rather than by the saved
        // position. Question does not override equals. If a reload has replaced the list, the old
        // object is not found and nothing is rolled back.
        final int at = adapter != null && question != null ? adapter.getItems().indexOf(question) : -1;
        if (at >= 0) {
            int likeNum = question.getAllLikeNum();
            final Question item = question;
            // Undoes the change made in event 121. For example, liked with count 5 becomes
            // 4/unliked on cancel; a failed cancel restores 5/liked.
            if ("cancelLike".equals(action)) {
                ++likeNum;
                item.setLike(1);
            } else {
                --likeNum;
                item.setLike(0);
            }
            item.setAllLikeNum(likeNum);
            adapter.updateItem(at, item);
            question = null;
            position = -1;
        }
    }

    @Override
    public void showList(List<Question> list) {
        if (adapter != null) {
            adapter.addItems(list);
        }
    }


    @Override
    public void onUiEvent(short eid, Object... args) {

        switch (eid) {

            case 204:
                // Subject tab change: args[1] carries the subject id. autoRefresh then reloads
                // page 1 filtered by it.
                if (args == null || args.length <= 1) {
                    break;
                }
                final int sId = (int) args[1];
                listPresenter.setSubjectId(sId);
                refreshLayout.autoRefresh();
                break;
            // Like toggle from a row: args[0] is the Question, args[1] its adapter position,
            // args[2] the like icon to animate.
            case 121:
                // Logged-out users go to the account screen, and the item is left unchanged.
                if (!UserInfo.getInstance().isLoggedIn()) {
                    AccountActivity.launch(getActivity(), (short) 1);
                    return;
                }
                if (args != null && args.length > 2) {
                    final Question item = (Question) args[0];
                    question = item;
                    if (likePresenter == null) {
                        likePresenter = new LikePresenter();
                        likePresenter.setView(this);
                    }
                    likePresenter.setQuestion(item);
                    int likeNum = item.getAllLikeNum();
                    String action;
                    // Example: liked with count 3 gives "cancelLike", count 2, flag 0. An unlike
                    // at count 0 keeps 0.
                    if (item.getLike() == 1) {
                        action = "cancelLike";
                        if (likeNum > 0) {
                            --likeNum;
                        }
                        item.setLike(0);
                    } else {
                        ++likeNum;
                        item.setLike(1);
                        action = "like";
                    }
                    item.setAllLikeNum(likeNum);
                    // Position is saved before the request starts, so a subclass's onLikeSucceeded
                    // can act on the row.
                    position = (int) args[1];
                    adapter.updateItem(position, item);
                    likePresenter.setAction(action);
                    likePresenter.startLike();
                    ImageView opLike = (ImageView) args[2];
                    // Pops the icon from 1.2× back to normal size around its centre over 500 ms.
                    // fillAfter keeps the end state.
                    ScaleAnimation scale = new ScaleAnimation(1.2f, 1f, 1.2f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scale.setDuration(500);
                    scale.setFillAfter(true);
                    opLike.startAnimation(scale);
                }
                break;
            // Open details: the question is passed through the FaqManager singleton, which
            // FaqDetailsFragment reads in its initViews.
            case 128:
                if (args != null && args.length > 1) {
                    final Question question = (Question) args[0];
                    FaqManager.getInstance().setCurrent(question);
                    // 记录被点击的position
                    position = (int) args[1];
                    FaqActivity.launch(getActivity(), (short) 34);
                }
                break;
        }
    }

    @Override
    public void setHasMore(boolean more) {
        if (refreshLayout != null) {
            refreshLayout.setEnableLoadmore(more);
        }
    }

    @Override
    public void showSubjects(String[] titles, int[] ids) {
        if (tabBar != null) {
            tabBar.setData(titles, ids, this);
        }
    }

    @Override
    public void clearList() {
        if (adapter != null) {
            adapter.clearItems();
        }
    }

    @Override
    public void showError(String msg) {
        showToast(msg);
    }

    @Override
    public void hideProgress() {
        // Both are finished because the same callback ends either a pull-to-refresh or a
        // load-more.
        refreshLayout.finishRefresh();
        refreshLayout.finishLoadmore();
    }

    @Override
    public void showEmpty() {
        clearList();
    }

    @Override
    public void showNoNetwork() {
        sendEvent((short) 119);
    }

    @Override
    public void onLoadmore(RefreshLayout refreshLayout) {
        if (listPresenter != null) {
            listPresenter.startLoad();
        }
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        if (listPresenter != null) {
            listPresenter.setPageNum(1);
            listPresenter.startLoad();
        }
    }

    @Override
    public void release() {
        super.release();
        if (listPresenter != null) {
            listPresenter.release();
        }
        if (likePresenter != null) {
            likePresenter.release();
        }
        // Drops any in-flight like state so a late callback finds no row to patch.
        question = null;
        position = -1;
    }
}
