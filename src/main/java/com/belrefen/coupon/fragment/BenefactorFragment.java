/*
 * Shows a paged list of friend records and an exchange button, driving both through
 * BenefactorPresenter and receiving the results through the BenefactorCallback methods.
 * Pull-to-refresh resets page to 1 and load-more reuses the current page, and a list result that
 * leaves records non-empty advances page for the next fetch. Command 17 carries the records, the
 * exchange count and the missing count. Command 18 confirms an exchange: it shows a dialog and
 * reloads from page 1. The last exchange count decides whether the button asks for an exchange or
 * closes the screen.
 */
package com.belrefen.coupon.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrefen.account.UserInfo;
import com.belrefen.common.adapter.WidgetListAdapter;
import com.belrefen.common.base.ConfirmDialogFragment;
import com.belrefen.common.base.ConfirmDialogFragment.ConfirmListener;
import com.belrefen.common.base.TitleBarFragment;
import com.belrefen.coupon.adapter.CouponManager;
import com.belrefen.coupon.callback.BenefactorCallback;
import com.belrefen.coupon.model.CouponDetail;
import com.belrefen.coupon.model.FriendRecord;
import com.belrefen.coupon.presenter.BenefactorPresenter;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadmoreListener;
import com.sylera.snail.cpa.AccountActivity;
import com.sylera.snail.cpa.CouponActivity;
import com.sylera.snail.cpa.R;

import java.util.ArrayList;
import java.util.List;

public class BenefactorFragment extends TitleBarFragment
        implements ConfirmListener, BenefactorCallback, OnRefreshLoadmoreListener {


    private WidgetListAdapter adapter;
    /**
     * Records accumulated across pages; created on the first list result and cleared whenever a
     * page 1 result arrives.
     */
    private ArrayList<FriendRecord> records;
    private BenefactorPresenter presenter;
    private ListView listView;
    /**
     * Page to request next: starts at 1, is reset to 1 on refresh and after an exchange, and grows
     * by one after each list result that leaves records non-empty.
     */
    private int page = 1;
    private TextView exchangeButton;
    private LinearLayout emptyLayout, btnLayout;
    private RelativeLayout headerView;
    private SmartRefreshLayout refreshLayout;

    /**
     * 数据
     */
    private int exchangeCount;

    @Override
    public void initViews() {
        super.initViews();
        setTitle(R.string.st_my_benefactor);
        createBackButton();
        presenter = new BenefactorPresenter(this);
        emptyLayout = (LinearLayout) contentView.findViewById(R.id.gen_empty_layout);
        refreshLayout =  (SmartRefreshLayout)contentView.findViewById(R.id.my_benefactor_refresh_layout);
        // The fragment handles both pull-to-refresh and load-more itself.
        refreshLayout.setOnRefreshLoadmoreListener(this);
        listView = (ListView) contentView.findViewById(R.id.my_benefactor_list_view);
        listView.setSelector(R.color.transparent);
        listView.setDivider(null);
        btnLayout = (LinearLayout) contentView.findViewById(R.id.btn_ll);
        headerView = (RelativeLayout) contentView.findViewById(R.id.header_view);
        exchangeButton = (TextView) contentView.findViewById(R.id.exchange_coupon);
        exchangeButton.setOnClickListener(this);
        // The adapter starts with no items; onSuccess supplies the records list.
        adapter = new WidgetListAdapter<>(null, R.layout.my_benefactr_item);
        listView.setAdapter(adapter);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Fires the refresh listener, so the first page loads through onRefresh; the presenter
        // created above must already exist by then.
        refreshLayout.autoRefresh();
    }

    private void loadRecords(){
        presenter.requestList(page);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.my_benefactr_fm;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gen_btn_topleft:
                finishActivity();
                break;
            // Without a coupon detail the click does nothing. With a positive exchange count it
            // requests an exchange for the detail's rule id; otherwise it closes the screen.
            case R.id.exchange_coupon: {
                CouponDetail detail = CouponManager.getInstance().getCouponDetail();
                if (detail != null) {
                    if (exchangeCount > 0) {
                        presenter.requestExchange(detail.getRuleId());
                    } else {
                        finishActivity();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onSuccess(short cmdId, Object... vals) {
        // Both indicators are finished, whichever one is running, before the result is handled by
        // command id.
        refreshLayout.finishRefresh();
        refreshLayout.finishLoadmore();
        switch (cmdId) {
            case 17: {
                // A list result needs three values: records, exchange count and missing count.
                // With fewer values the list and button are left unchanged.
                if (vals.length >= 3) {
                    Object list = vals[0];
                    Object count = vals[1];
                    Object missing = vals[2];
                    ArrayList<FriendRecord> loaded = null;
                    // A non-List value leaves loaded null, so only the records already held
                    // remain; a non-Integer count keeps the previous exchangeCount.
                    if (list instanceof List) {
                        loaded = (ArrayList<FriendRecord>) list;
                    }
                    if (count instanceof Integer) {
                        exchangeCount = (Integer) count;
                    }
                    // With no exchange available, the button shows the missing count with one
                    // background and text color; otherwise it shows the available count with the
                    // other pair.
                    if (exchangeCount <= 0) {
                        int missingCount = 0;
                        if (missing instanceof Integer) {
                            missingCount = (Integer) missing;
                        }
                        exchangeButton.setText(String.format(getString(R.string.worse_num_to_exchange), missingCount));
                        exchangeButton.setBackgroundResource(R.drawable.gen_box_btn_app_color);
                        exchangeButton.setTextColor(getResources().getColor(R.color.app_main_color));
                    } else {
                        exchangeButton.setText(String.format(getString(R.string.can_exchange_num), exchangeCount));
                        exchangeButton.setBackgroundResource(R.drawable.gen_btn_bg);
                        exchangeButton.setTextColor(getResources().getColor(R.color.white));
                    }
                    btnLayout.setVisibility(View.VISIBLE);
                    if (null == records) {
                        records = new ArrayList<FriendRecord>();
                    }
                    // Page 1 replaces the accumulated records instead of appending. For example, a
                    // refresh after two pages of 10 drops those 20 records before adding the new
                    // ones.
                    if (1 == page) {
                        records.clear();
                    }
                    if (loaded != null) {
                        records.addAll(loaded);
                    }
                    // Page advances only when records is non-empty, so an empty first page is
                    // fetched again as page 1. A later page that adds nothing still advances,
                    // because earlier records remain.
                    if (records.size() > 0) {
                        emptyLayout.setVisibility(View.GONE);
                        headerView.setVisibility(View.VISIBLE);
                        adapter.setItems(records);
                        page++;
                    } else {
                        emptyLayout.setVisibility(View.VISIBLE);
                        headerView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 18: {
                // After a successful exchange, a dialog whose confirm button opens CouponActivity
                // (see onConfirm) is shown, and the list reloads from page 1 so the counts and
                // records refresh.
                ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment(getString(R.string.exchange_coupon_success),
                        R.layout.order_hint_pay);
                confirmDialog.setConfirmText(getString(R.string.check_to_look));
                confirmDialog.setCancelText(getString(R.string.gen_know));
                confirmDialog.setListener(this);
                confirmDialog.show(getFragmentManager());
                page = 1;
                loadRecords();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onFailure(short cmdId, String message) {
        refreshLayout.finishRefresh();
        refreshLayout.finishLoadmore();
        // Only a failed list hides the header and button and shows the empty layout; every failure
        // message is shown as a toast.
        switch (cmdId) {
            case 17:
                emptyLayout.setVisibility(View.VISIBLE);
                headerView.setVisibility(View.GONE);
                btnLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        showToast(message);
    }

    /**
     * Confirming the exchange-success dialog opens CouponActivity with code 9; cancelling only
     * dismisses it.
     */
    @Override
    public void onConfirm() {
        CouponActivity.launch(activity, (short) 9);
    }

    @Override
    public void onCancel() {

    }

    /**
     * Fetches the current page, which onSuccess has already moved past the last page that loaded.
     */
    @Override
    public void onLoadmore(RefreshLayout refreshLayout) {
        loadRecords();
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        // Resetting to page 1 makes the next success clear records before adding.
        page = 1;
        loadRecords();
    }

    /**
     * Stops both indicators and shows the empty layout. It then resets the stored user and opens
     * AccountActivity with code 1; records and page are left as they are.
     */
    @Override
    public void onLoginExpired() {
        refreshLayout.finishRefresh();
        refreshLayout.finishLoadmore();
        emptyLayout.setVisibility(View.VISIBLE);
        UserInfo.getInstance().reset(activity);
        AccountActivity.launch(getActivity(), (short) 1);
    }
}
