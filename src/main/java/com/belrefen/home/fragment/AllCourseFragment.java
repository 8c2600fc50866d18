/*
 * Shows the user's purchased courses as a paged list inside a pull-to-refresh layout.
 * Pull-to-refresh resets to page 1 and removes the empty-state footer. Load-more asks for the
 * current page. Both start a MyCoursesRequest with code 601, and onRequestDone reads its result.
 * pageIndex moves forward only after a non-null page has been appended, so the next load-more
 * fetches the following page. The empty-state footer takes its hint and button text from this
 * fragment's provider methods, and its button switches the main activity to tab 0.
 */
package com.belrefen.home.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrefen.account.UserInfo;
import com.belrefen.common.adapter.ViewListAdapter;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.AppInfo;
import com.belrefen.common.util.StringUtil;
import com.belrefen.course.manager.CourseSelector;
import com.belrefen.course.request.MyCoursesRequest;
import com.belrefen.home.entity.CourseInfo;
import com.belrefen.util.CheckThrottle;
import com.belrefen.util.empty.EmptyView;
import com.belrefen.util.empty.EmptyViewProvider;
import com.belrefen.util.http.ResponseCallback;
import com.belrefen.util.ui.ClickableBaseFragment;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.sylera.snail.cpa.AccountActivity;
import com.sylera.snail.cpa.MainActivity;
import com.sylera.snail.cpa.R;

import java.util.List;

/**
 * 我的课程;
 */
public class AllCourseFragment extends ClickableBaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, EmptyViewProvider, ResponseCallback, OnLoadmoreListener, OnRefreshListener {
	/**
	 * Latest request: replaced on every refresh or load-more, read back in onRequestDone and
	 * passed for cancellation in onDestroy.
	 */
	private MyCoursesRequest courseRequest;
	private ViewListAdapter courseAdapter;
	private EmptyView footerHelper;
	/**
	 * 1-based number of the next page to request; while it is 1 a successful response replaces the
	 * list instead of appending to it.
	 */
	private int pageIndex = 1;
	private ListView listView;
	private SmartRefreshLayout refreshLayout;

	/**
	 * Uses throttle slot 3, the same slot initViews sets. autoRefresh reaches onRefresh through
	 * the listener registered in initViews.
	 */
	public final void autoRefreshIfEnabled() {
		if (CheckThrottle.getInstance().isCheckDue(3))
			refreshLayout.autoRefresh();
	}

	@Override
	public int getEmptyLayoutId() {
		return 0;
	}

	@Override
	public int getEmptyImageRes() {
		return 0;
	}

	/**
	 * Hint text and button label for the empty-state footer built in initViews.
	 */
	@Override
	public int getEmptyTextRes() {
		return R.string.course_hint_choose;
	}

	@Override
	public int getEmptyButtonRes() {
		return R.string.sel_vourse;
	}

	@Override
	public int getEmptyHeight() {
		return 0;
	}

	@Override
	public void initViews() {
		super.initViews();
		setTitle(R.string.option_purchase);
		// Listeners are registered here, before the autoRefreshIfEnabled call at the end of
		// initViews.
		refreshLayout = (SmartRefreshLayout) contentView.findViewById(R.id.gen_empty_refresh_layout);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setOnLoadmoreListener(this);
		listView = (ListView) contentView.findViewById(R.id.fm_my_lesson_all_listview);
		// The header is added without data, so getItemAtPosition returns null for it, and
		// onItemClick ignores it.
		TextView tv = new TextView(activity);
		tv.setText(R.string.my_course);
		tv.setTextColor(getResources().getColor(R.color.gen_txt_tint_content));
		tv.setTextSize(14);
		listView.setOnItemClickListener(this);
		// Padding is given in dp and scaled by density; at density 2.0 the left padding is 46 px.
		tv.setPadding((int) (23 * AppInfo.density), (int) (20 * AppInfo.density), 0, (int) (12 * AppInfo.density));
		listView.addHeaderView(tv);
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		listView.setSelector(R.color.transparent);
		// One footer view is built once and is added or removed as the list becomes empty or is
		// refreshed.
		footerHelper = new EmptyView();
		footerHelper.setContext(getActivity());
		footerHelper.setProvider(this);
		footerHelper.buildView();
		courseAdapter = new ViewListAdapter<>(null, R.layout.course_item_all_course);
		listView.setAdapter(courseAdapter);
		// Sets throttle slot 3 just before the due check below reads the same slot.
		CheckThrottle.getInstance().setLastCheckTime(3, false);
		autoRefreshIfEnabled();
	}

	@Override
	public void onRequestDone(short rspCode) {
		// Only code 601 is handled; responses with any other code are ignored.
		switch (JsonApiRequest.getCode(rspCode)) {
		// course list request
		case 601:
			// Both finish calls run because the response may answer either a refresh or a
			// load-more.
			refreshLayout.finishRefresh();
			refreshLayout.finishLoadmore();
			if (courseRequest != null) {
				switch (JsonApiRequest.getErrorType(rspCode)) {
				case 0:
					// Example: a refresh sets pageIndex to 1, and a non-null page clears the old
					// rows, appends the new ones and sets pageIndex to 2, so the next load-more
					// asks for page 2.
					List<CourseInfo> li = courseRequest.getResult();
					if (li != null) {
						if (pageIndex == 1) {
							courseAdapter.clear();
						}
						courseAdapter.addItems(li);
						refreshLayout.setEnableLoadmore(true);
						pageIndex++;
						return;
					}
					// A null result on page 1 empties the list and stops load-more; on later pages
					// nothing changes and pageIndex stays put.
					if (pageIndex == 1) {
						courseAdapter.clear();
						refreshLayout.setEnableLoadmore(false);
					}
					return;
				// no data
				case 12288:
					// No data on page 1 clears the list and shows the empty footer; load-more is
					// disabled in either case, then the break leads to the toast below.
					if (pageIndex == 1) {
						if (courseAdapter != null) {
							courseAdapter.clear();
						}
						listView.addFooterView(footerHelper.getView());
					}
					refreshLayout.setEnableLoadmore(false);
					break;
				// login no longer valid
				case 8192:
					if (courseAdapter != null) {
						courseAdapter.clear();
						refreshLayout.setEnableLoadmore(false);
					}
					// Invalid login clears the session, opens the account screen with mode 1,
					// shows the empty footer and returns without a toast.
					UserInfo.getInstance().reset(activity);
					AccountActivity.launch(activity, (short) 1);
					listView.addFooterView(footerHelper.getView());
					return;
				default:
					break;
				}
				// Reached by error type 12288 and by any type other than 0 and 8192.
				showToast(courseRequest.message);
				return;
			}
		}
	}

	@Override
	public void onLoadData() {
		super.onLoadData();
		autoRefreshIfEnabled();
	}

	@Override
	public void onEmptyButtonClick() {
		MainActivity.instance.selectTab(0, false);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.my_fm_all_course;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// courseRequest is still null here if no request was ever started.
		StringUtil.cancelTasks(new Object[]{courseRequest});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gen_empty_button:
			MainActivity.instance.selectTab(0, false);
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object obj = parent.getItemAtPosition(position);
		if (null == obj || !(obj instanceof CourseInfo))
			return;
		CourseInfo item = (CourseInfo) obj;
		CourseSelector.getInstance().openCourse(item, activity);
	}

	@Override
	public void onLoadmore(RefreshLayout refreshlayout) {
		// Uses pageIndex as onRequestDone last advanced it.
		courseRequest = new MyCoursesRequest(this, (short) 601, pageIndex);
		courseRequest.start();
	}

	@Override
	public void onRefresh(RefreshLayout refreshlayout) {
		pageIndex = 1;
		// The footer is removed before re-requesting, so the next empty response can add it again
		// without stacking a second copy.
		if (listView.getFooterViewsCount() > 0) {
			listView.removeFooterView(footerHelper.getView());
		}
		courseRequest = new MyCoursesRequest(this, (short) 601, pageIndex);
		courseRequest.start();
	}
}
