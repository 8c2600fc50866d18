/*
 * Abstract base for the coupon list screens. initViews builds a pull-to-refresh list with a top
 * spacer, a CouponAdapter and an empty-state footer, and reads couponType and orderId from the
 * launching intent. Subclasses drive loading, and results come back through the CouponListCallback
 * methods, which clear the list, append to it, or show the empty footer. Throttle key 9 is stamped
 * in initViews and checked in onResume, so the list refreshes itself on return once a check is
 * due; CouponExchangeFragment writes the same key.
 */
package com.belrefen.coupon.fragment;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.sylera.snail.cpa.AccountActivity;
import com.sylera.snail.cpa.CouponActivity;
import com.sylera.snail.cpa.R;
import com.belrefen.account.UserInfo;
import com.belrefen.common.base.TitleBarFragment;
import com.belrefen.common.util.AppInfo;
import com.belrefen.coupon.adapter.CouponAdapter;
import com.belrefen.coupon.callback.CouponListCallback;
import com.belrefen.coupon.model.CouponInfo;
import com.belrefen.util.CheckThrottle;
import com.belrefen.util.empty.EmptyView;

import java.util.List;

/**
 * <p/>
 * 功能:优惠券基础界面
 */
public abstract class CouponBaseFragment extends TitleBarFragment implements CouponListCallback, OnLoadmoreListener, OnRefreshListener {
    /**
     * 装载的列表
     */
    protected ListView listView;
    /**
     * 布局刷新器
     */
    protected SmartRefreshLayout refreshLayout;
    /**
     * 根据不同的状态请求相应的数据
     */
    protected int couponType;
    /**
     * 订单id
     */
    protected String orderId;
    /**
     * 列表的适配器
     */
    protected CouponAdapter adapter;
    /**
     * 空数据View
     */
    private EmptyView footerLoader;

    @Override
    public void clearItems() {
        adapter.clear();
    }

    @Override
    public void hideLoading() {
        // Both are finished because either a pull-to-refresh or a load-more gesture may have
        // started the request.
        refreshLayout.finishRefresh();
        refreshLayout.finishLoadmore();
    }

    @Override
    public void onEmpty() {
        // The footer is removed first so that repeated empty results never add it twice. The
        // adapter is then cleared so only the empty view shows.
        if (listView.getFooterViewsCount() > 0) {
            listView.removeFooterView(footerLoader.getView());
        }
        adapter.clear();
        listView.addFooterView(footerLoader.getView());
    }


    @Override
    public void onLoginExpired() {
        // Skipped when detached, because both the reset and the launch need the activity.
        if (activity != null) {
            UserInfo.getInstance().reset(activity);
            AccountActivity.launch(activity, (short) 1);
        }
    }

    @Override
    public void initViews() {
        super.initViews();
        createBackButton();
        setTitle(R.string.gen_coupon);
        refreshLayout = (SmartRefreshLayout) contentView.findViewById(R.id.gen_empty_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadmoreListener(this);
        listView = (ListView) contentView.findViewById(R.id.gen_empty_data_container);
        listView.setDivider(null);
        listView.setSelector(R.color.transparent);
        View headerView = new View(activity);
        // The spacer height scales with density; for example, 10 × 2.0 gives a 20 px gap above the
        // first row.
        int h = (int) (10 * AppInfo.density);
        headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));
        listView.addHeaderView(headerView);
        adapter = new CouponAdapter();
        listView.setAdapter(adapter);

        footerLoader = new EmptyView();
        footerLoader.setContext(activity);
        footerLoader.buildView();

        Intent intent = activity.getIntent();
        couponType = intent.getIntExtra("couponType", 0);
        orderId = intent.getStringExtra("orderId");
        // Type 10 is the variant opened from the look_failure button. It gets neither button, and
        // CouponListFragment also leaves its rows unclickable.
        if (couponType == 10) {
            contentView.findViewById(R.id.coupon_btn_look_failure).setVisibility(View.GONE);
            contentView.findViewById(R.id.coupon_btn_change).setVisibility(View.GONE);
        } else {
            contentView.findViewById(R.id.coupon_btn_look_failure).setOnClickListener(this);
            contentView.findViewById(R.id.coupon_btn_change).setOnClickListener(this);
        }

        CheckThrottle.getInstance().setLastCheckTime(9, true);
    }

    @Override
    public void onLoaded(List<CouponInfo> items) {
        // addItems appends rather than replacing, so showing a fresh list requires clearItems
        // beforehand.
        if (listView.getFooterViewsCount() > 0) {
            listView.removeFooterView(footerLoader.getView());
        }
        adapter.addItems(items);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.coupon_fm_base;
    }


    @Override
    public void onError(String text) {
        showToast(text);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.gen_btn_topleft) {
            finishActivity();
        } else if (id == R.id.coupon_btn_change) {
            // The look_failure button is wired in initViews as well, but its click is handled in
            // CouponListFragment.onClick.
            CouponActivity.launch(activity, (short) 13);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Auto-refreshes only when the shared throttle reports that a check is due for key 9.
        if (CheckThrottle.getInstance().isCheckDue(9)) {
            refreshLayout.autoRefresh();
        }
    }
}
