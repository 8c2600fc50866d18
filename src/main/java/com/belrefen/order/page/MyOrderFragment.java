/*
 * Lists the user's orders page by page, with pull-to-refresh and load-more, and lets the user open
 * or cancel an order. Each list or cancel request reports back through onRequestDone with a code:
 * 14 for the list and 12 for cancel. A successful cancel reloads the list from page 1. Row events
 * from the adapter arrive in onUiEvent, which records the tapped order and swipe menu in fields
 * that the confirm dialog's callbacks read later.
 */
package com.belrefen.order.page;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.belrefen.account.UserInfo;
import com.belrefen.common.base.ConfirmDialogFragment;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.base.TitleBarFragment;
import com.belrefen.common.util.StringUtil;
import com.belrefen.course.manager.CourseSelector;
import com.belrefen.index.view.SwipeMenuLayout;
import com.belrefen.order.adapter.OrderActionManager;
import com.belrefen.order.adapter.OrderListAdapter;
import com.belrefen.order.model.OrderInfo;
import com.belrefen.order.task.CancelOrderTask;
import com.belrefen.order.task.OrderListTask;
import com.belrefen.util.CheckThrottle;
import com.belrefen.util.empty.EmptyView;
import com.belrefen.util.empty.EmptyViewProvider;
import com.belrefen.util.http.ResponseCallback;
import com.belrefen.util.ui.listener.UiEventListener;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadmoreListener;
import com.sylera.snail.cpa.AccountActivity;
import com.sylera.snail.cpa.CustomDialogActivity;
import com.sylera.snail.cpa.MainActivity;
import com.sylera.snail.cpa.OrderActivity;
import com.sylera.snail.cpa.R;

import java.util.ArrayList;
import java.util.List;

public class MyOrderFragment extends TitleBarFragment implements ConfirmDialogFragment.ConfirmListener,EmptyViewProvider,ResponseCallback,UiEventListener,OnRefreshLoadmoreListener {

    private RecyclerView recyclerView;
    private SmartRefreshLayout refreshLayout;
    private EmptyView dataLoader;

    private OrderListTask orderLoader;

    private CancelOrderTask cancelRequest;

    /**
     * Shared with the adapter by reference, so it is cleared and refilled in place and never
     * replaced.
     */
    private List<OrderInfo> orders = new ArrayList<>();

    private OrderListAdapter adapter;

    /**
     * Set by onUiEvent and read by onConfirm, so the dialog is only ever opened after onUiEvent
     * has recorded an order.
     */
    private OrderInfo selectedOrder;

    private SwipeMenuLayout swipeMenu;

    /**
     * Next page to request; it starts at 1 and resets to 1 on refresh or after a cancel.
     */
    private int page = 1;

    /**
     * Set by load-more and cleared once the list has scrolled to the first new row.
     */
    private boolean loadingMore;

    private void requestOrders()
    {
        // Each call replaces the loader; 14 is the request code matched in onRequestDone.
        orderLoader = new OrderListTask(this, (short) 14, page);
        orderLoader.start();
    }

    @Override
    public int getEmptyLayoutId()
    {
        return R.layout.order_empty_view;
    }

    @Override
    public int getEmptyImageRes() {
        return 0;
    }

    @Override
    public int getEmptyTextRes() {
        return 0;
    }

    @Override
    public int getEmptyButtonRes() {
        return 0;
    }

    @Override
    public int getEmptyHeight() {
        return 0;
    }

    @Override
    public void initViews() {
        super.initViews();
        setTitle(R.string.order_title);
        createBackButton();
        refreshLayout = (SmartRefreshLayout) contentView.findViewById(R.id.gen_empty_refresh_layout);
        refreshLayout.setOnRefreshLoadmoreListener(this);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.mRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        contentView.findViewById(R.id.gen_empty_button).setOnClickListener(this);
        dataLoader = new EmptyView();
        dataLoader.setContext(getContext());
        dataLoader.setProvider(this);
        dataLoader.buildView();
        CheckThrottle.getInstance().setLastCheckTime(1,false);
    }

    @Override
    public void onRequestDone(short req) {
        short code = JsonApiRequest.getCode(req);
        short errorType = JsonApiRequest.getErrorType(req);
        switch (code) {
            case 14:
                // Both the refresh and load-more indicators are stopped whatever the result.
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadmore();
                if(null != orderLoader)
                {
                    switch (errorType)
                    {
                        case 0:
                            // Page 1 means a fresh load, so old rows are dropped before the new
                            // ones are added.
                            if(page == 1)
                                orders.clear();
                            List<OrderInfo> newOrders = orderLoader.getResult();
                            if(null != newOrders)
                                orders.addAll(newOrders);
                            if(null != orders && orders.size()>0)
                            {
                                // The adapter is created on the first non-empty result and reused
                                // after that.
                                if(adapter == null)
                                {
                                    adapter = new OrderListAdapter(activity, orders);
                                    adapter.setClickListener(this);
                                    recyclerView.setAdapter(adapter);
                                }else
                                {
                                    adapter.notifyDataSetChanged();
                                    if(loadingMore && null != newOrders)
                                    {
                                        // Scrolls to the first row of the new page, e.g. 20 rows
                                        // after adding 10 new ones goes to position 10.
                                        recyclerView.scrollToPosition(orders.size()-newOrders.size());
                                        loadingMore = false;
                                    }
                                }
                                // Advances whenever the combined list is non-empty, even if this
                                // page added nothing.
                                page++;

                                if(activity!= null)
                                {
                                    // After half a second, launches the one-time hint dialog with
                                    // request code 21 if its preference flag is still set.
                                    refreshLayout.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(OrderHintFragment.shouldShowHint(MyOrderFragment.this.activity,"first_to_myorder"))
                                            {
                                                Bundle bundle  = new Bundle();
                                                bundle.putString("type", "first_to_myorder");
                                                if(MyOrderFragment.this.activity != null)
                                                    CustomDialogActivity.launchWithIntent(MyOrderFragment.this.activity, new Intent().putExtras(bundle), (short) 21);
                                            }
                                        }
                                    },500);
                                }

                            }else if(adapter != null)
                            {
                                // An empty result with an existing adapter still needs a notify so
                                // the cleared rows disappear.
                                adapter.notifyDataSetChanged();
                            }
                            break;
                        case 8192:
                            // Error type 8192 resets the stored user and opens the account screen
                            // before showing the server message.
                            UserInfo.getInstance().reset(activity);
                            AccountActivity.launch(activity, (short) 1);
                            showToast(orderLoader.message);
                            break;
                        default:
                            showToast(orderLoader.message);
                            break;
                    }

                }
                break;
            case 12:
                if(errorType == 0)
                {
                    // A successful cancel reloads the list from page 1; on failure only the
                    // message is shown.
                    page = 1;
                    requestOrders();
                }else
                {
                    showToast(cancelRequest.message);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onUiEvent(short action, Object... args) {
        // Expects at least two arguments, the order and then an optional swipe menu; the order
        // view holder always sends two.
        if(null != args)
        {
            Object object = args[0];
            Object menu = args[1];
            if(null != object)
            {
                if(object instanceof OrderInfo)
                {
                    selectedOrder = (OrderInfo) object;
                }
                // A missing menu leaves the previous swipeMenu in place.
                if(menu != null && menu instanceof SwipeMenuLayout)
                {
                    swipeMenu = (SwipeMenuLayout) menu;
                }

                switch (action)
                {
                    case 173:
                        // Status 1 opens the order screen after storing a copy of the order in the
                        // shared action manager; any other status opens its course.
                        switch (selectedOrder.getOrderStatus())
                        {
                            case 1:
                                OrderInfo order = new OrderInfo();
                                order.copyFrom(selectedOrder);
                                OrderActionManager.getInstance().pendingOrder = order;
                                OrderActivity.launch(activity, (short) 1);
                                break;
                            default:
                                CourseSelector.getInstance().openCourse(selectedOrder.getCourseInfo(),activity);
                                break;
                        }
                        break;
                    case 172:
                        // Event 172 only asks for confirmation; the cancel request itself is sent
                        // from onConfirm.
                        ConfirmDialogFragment alertDialogFragment = new ConfirmDialogFragment(getString(R.string.confirm_cancell_order), R.layout.order_hint_pay);
                        alertDialogFragment.setConfirmText(getString(R.string.gen_ok));
                        alertDialogFragment.setCancelText(getString(R.string.gen_cancel));
                        alertDialogFragment.setListener(this);
                        alertDialogFragment.show(getFragmentManager());
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onEmptyButtonClick() {
        MainActivity.setPendingTab(0);
        finishActivity();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.my_order_fm;
    }

    @Override
    public boolean canGoBack() {
        // Cancels the list request before the base back check runs.
        StringUtil.cancelTasks(orderLoader);
        return super.canGoBack();
    }

    @Override
    public void onCancel() {
        // Dismissing the dialog closes the swipe menu that revealed the delete button.
        if(swipeMenu != null)
            swipeMenu.closeMenu();
    }

    @Override
    public void onConfirm() {
        // Cancels the order chosen in onUiEvent; the result arrives as code 12.
        cancelRequest = new CancelOrderTask(this, selectedOrder.getOrderCode(), (short) 12);
        cancelRequest.start();
        if (swipeMenu != null)
            swipeMenu.closeMenu();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            // Back leaves only if canGoBack allows it, and that check also cancels the list
            // request.
            case R.id.gen_btn_topleft:
                if(canGoBack())
                    finishActivity();
                break;
            case R.id.gen_empty_button:
                MainActivity.setPendingTab(0);
                finishActivity();
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoadmore(RefreshLayout refreshLayout) {
        // Load-more keeps the current page number, which already points past the last loaded page.
        loadingMore = true;
        requestOrders();
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        page = 1;
        requestOrders();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on return only when check 1 is due according to the throttle.
        if(CheckThrottle.getInstance().isCheckDue(1))
        {
            refreshLayout.autoRefresh();
        }
    }
}
