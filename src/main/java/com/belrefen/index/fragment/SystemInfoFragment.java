/*
 * Runs a paged message list with pull-to-refresh and load-more. Refresh resets pageIndex to 1,
 * load-more requests the current pageIndex, and both start an InfoListTask with code 1024. Each
 * reply stops both indicators. It then either replaces the list (page 1) or appends to it, creates
 * the adapter once over the shared list, and advances pageIndex. Error 8192 resets the login and
 * opens the account screen with code 1. Error 12288 shows the task message and shows the empty
 * view only on page 1. Any other error shows both.
 */
package com.belrefen.index.fragment;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.belrefen.account.UserInfo;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.base.TitleBarFragment;
import com.belrefen.common.util.StringUtil;
import com.belrefen.index.adapter.SystemInfoAdapter;
import com.belrefen.index.model.IndexItem;
import com.belrefen.index.task.InfoListTask;
import com.belrefen.util.http.ResponseCallback;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadmoreListener;
import com.sylera.snail.cpa.AccountActivity;
import com.sylera.snail.cpa.R;

import java.util.ArrayList;
import java.util.List;

public class SystemInfoFragment extends TitleBarFragment implements
		ResponseCallback, OnRefreshLoadmoreListener {

	private RecyclerView recyclerView;
	private SmartRefreshLayout refreshLayout;
	private LinearLayout emptyLayout;
	private SystemInfoAdapter adapter;
	private List<IndexItem> items;
	/**
	 * Holds the latest request. Each refresh or load-more replaces it, and replies read their data
	 * from whichever task is current.
	 */
	private InfoListTask listTask;
	/**
	 * The next page to request. It starts at 1, and refresh resets it to 1.
	 */
	private int pageIndex = 1;
	/**
	 * Set by onLoadmore and cleared after the list scrolls to the new rows.
	 */
	private boolean loadingMore;

	@Override
	public void initViews() {

		setTitle(R.string.sys_info);
		createBackButton();
		recyclerView = (RecyclerView) contentView
				.findViewById(R.id.mRecyclerView);
		LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		refreshLayout = (SmartRefreshLayout) contentView
				.findViewById(R.id.gen_empty_refresh_layout);
		refreshLayout.setOnRefreshLoadmoreListener(this);
		emptyLayout = (LinearLayout) contentView
				.findViewById(R.id.sys_info_empty_ll);
		// The listener is registered above, so the refresh started here runs onRefresh.
		refreshLayout.autoRefresh();

	}

	@Override
	public void onRequestDone(short requestCode) {
		short code = JsonApiRequest.getCode(requestCode);
		short errorType = JsonApiRequest.getErrorType(requestCode);
		switch (code) {
		// 消息列表请求
		case 1024:
			// Both indicators stop because refresh and load-more share one request code.
			refreshLayout.finishRefresh();
			refreshLayout.finishLoadmore();
			if (listTask == null) {
				return;
			}
			if (errorType == 0) {
				// Page 1 clears the old rows so that a refresh replaces the list instead of
				// appending to it.
				if (pageIndex == 1 && items != null) {
					items.clear();
				}
				final List<IndexItem> msgs = listTask.getInfoList();
				if (items == null) {
					items = new ArrayList<IndexItem>();
				}
				if (msgs != null) {
					items.addAll(msgs);
				}
				if (items.size() > 0) {
					emptyLayout.setVisibility(View.GONE);
					if (adapter == null) {
						// The adapter wraps this same list object, so later changes to items only
						// need notifyDataSetChanged.
						adapter = new SystemInfoAdapter(activity, items);
						recyclerView.setAdapter(adapter);

					} else {
						adapter.notifyDataSetChanged();
						if (loadingMore) {
							if (msgs != null) {
								// Scrolls to the first appended row. For example, 30 rows after
								// adding 10 gives position 20.
								recyclerView.scrollToPosition(items.size() - msgs.size());
							}
							loadingMore = false;
						}
					}
					// Advances whenever the combined list is non-empty, even if this page added
					// nothing.
					pageIndex++;

				} else {
					// An empty result clears any rows still drawn from an earlier page 1.
					if (adapter != null) adapter.notifyDataSetChanged();
					emptyLayout.setVisibility(View.VISIBLE);
				}

			} else if (8192 == errorType) {
				// 登录失效，重新登录
				UserInfo.getInstance().reset(activity);
				AccountActivity.launch(activity, (short) 1);
				emptyLayout.setVisibility(View.VISIBLE);
			} else if (12288 == errorType) {

				if (pageIndex == 1) {
					emptyLayout.setVisibility(View.VISIBLE);

				}
				// On a later page, the rows already loaded stay visible and only the message is
				// shown.
				showToast(listTask.message);

			} else {

				showToast(listTask.message);
				emptyLayout.setVisibility(View.VISIBLE);
			}

			break;

		default:
			break;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.system_info_fm;
	}

	@Override
	public boolean canGoBack() {
		// Cancels any pending list request before the screen is left.
		StringUtil.cancelTasks(listTask);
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

		default:
			break;
		}
	}

	@Override
	public void onLoadmore(RefreshLayout refreshlayout) {
		// Marks the reply as a load-more so that the list scrolls to the new rows.
		loadingMore = true;
		listTask = new InfoListTask(this,
				(short) 1024, pageIndex);
		listTask.start();
	}

	@Override
	public void onRefresh(RefreshLayout refreshlayout) {
		pageIndex = 1;
		listTask = new InfoListTask(this,
				(short) 1024, pageIndex);
		listTask.start();
	}

}
