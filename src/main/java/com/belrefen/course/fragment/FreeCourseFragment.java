/*
 * Lists courses in a pull-to-refresh, paged list and opens the tapped course. Intent extras supply
 * the course type, which sets the title and the filter, and the subject. autoRefresh triggers
 * onRefresh, which resets page to 1 and calls requestCourses; load-more calls it with the current
 * page. Both paths end in onRequestDone, which stops the indicators and then replaces or appends
 * items, advancing page on each non-empty result, or shows the empty view. page and request are
 * the state shared across these calls.
 */
package com.belrefen.course.fragment;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.belrefen.common.adapter.HeaderFooterAdapter;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.base.TitleBarFragment;
import com.belrefen.common.util.AppInfo;
import com.belrefen.common.util.StringUtil;
import com.belrefen.course.manager.CourseSelector;
import com.belrefen.course.request.AllCoursesRequest;
import com.belrefen.home.main.FloatPlayerWindow;
import com.belrefen.home.main.HomeItemAdapter;
import com.belrefen.home.entity.CourseInfo;
import com.belrefen.util.empty.EmptyView;
import com.belrefen.util.http.ResponseCallback;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.sylera.snail.cpa.R;

import java.util.List;

public class FreeCourseFragment extends TitleBarFragment implements HeaderFooterAdapter.OnItemClickListener, ResponseCallback, OnLoadmoreListener, OnRefreshListener {
	private int courseType;
	private int subjectId;
	private RecyclerView courseList;
	private HomeItemAdapter adapter;
	/**
	 * Next page to request, starting at 1. A refresh resets it and each non-empty result adds one,
	 * so after the first page loads it is 2 and the next load-more asks for page 2.
	 */
	private int page = 1;
	private AllCoursesRequest request;
	private SmartRefreshLayout refreshLayout;
	@Override
	public void initViews() {
		super.initViews();
		Intent intent = activity.getIntent();
		subjectId = intent.getIntExtra("subjectId", 0);
		createBackButton().setOnClickListener(this);
		courseType = intent.getIntExtra("course_type", 1);
		// Type 2 also forces subjectId to 0, so the request carries no subject filter; types other
		// than 2 and 3 get the default title.
		switch (courseType) {
			case 2:
				this.setTitle(R.string.home_free_course);
				subjectId = 0;
				break;
			case 3:
				this.setTitle(R.string.home_system_course);
				break;
			default:
				this.setTitle(R.string.home_good_course);
				break;
		}
		refreshLayout = (SmartRefreshLayout) contentView.findViewById(R.id.gen_empty_refresh_layout);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setOnLoadmoreListener(this);
		refreshLayout.autoRefresh();
		courseList = (RecyclerView) contentView.findViewById(R.id.free_Course_list_rv);
		courseList.setLayoutManager(new LinearLayoutManager(activity));
		View adjustView = new View(activity);
		// A blank footer 15 dp high, for example 30 pixels at density 2, kept after the last row.
		adjustView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (15 * AppInfo.density)));
		adapter = new HomeItemAdapter(null);
		adapter.setOnItemClickListener(this);
		adapter.addFooterView(adjustView);
		courseList.setAdapter(adapter);
		emptyView = new EmptyView();
		emptyView.setContext(getContext());
		emptyView.buildView();
	}

	@Override
	public void onItemClick (HeaderFooterAdapter listAdapter, View view, int position) {
		Object obj = listAdapter.getItem(position);
		if (obj != null && obj instanceof CourseInfo) {
			CourseInfo courseInfo = (CourseInfo)obj;
			CourseSelector.getInstance().openCourse(courseInfo, activity);
		}
	}

	@Override
	public void onRequestDone (short requestCode) {
		// The request code 901 and its error type are both packed into requestCode; other codes
		// are ignored.
		short code = JsonApiRequest.getCode(requestCode);
		short error = JsonApiRequest.getErrorType(requestCode);
		switch (code) {
			case 901:
				// Both indicators are stopped because the same request serves refresh and
				// load-more.
				refreshLayout.finishRefresh();
				refreshLayout.finishLoadmore();
				if (request != null) {
					switch (error) {
						// 请求成功
						case 0:
							List<CourseInfo> allCourseInfo = request.getResult();
							if (allCourseInfo != null && allCourseInfo.size() > 0) {
								if (adapter.getFooterCountCompat() > 0) {
									adapter.removeFooterView(emptyView.getView());
								}
								// Page 1 means a refresh, so old rows are replaced; later pages
								// are appended.
								if (page == 1) {
									adapter.clearItems();
								}
								adapter.addItems(allCourseInfo);
								page ++;
							} else {
								showEmptyState();
							}
							break;
						default:
							showEmptyState();
							showToast(request.message);
							break;
					}
				}
				break;
		}
	}

	private void showEmptyState() {
		// Only an empty or failed first page shows the empty view and turns off load-more; an
		// empty or failed later page leaves the loaded rows as they are.
		if (page == 1) {
			adapter.clearItems();
			// The parent check keeps the empty view from being added twice.
			if (emptyView.getView().getParent() == null) {
				adapter.addFooterView(emptyView.getView());
			}
			refreshLayout.setEnableLoadmore(false);
		}
	}

	private EmptyView emptyView;
	public void requestCourses() {
		// A new request object is made per call, and request always points at the latest one,
		// which onRequestDone reads and canGoBack cancels.
		request = new AllCoursesRequest(this, (short)901);
		request.setFilter(subjectId, courseType, page);
		request.start();
	}
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_free_course;
	}

	@Override
	public boolean canGoBack() {
		StringUtil.cancelTasks(request);
		return true;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.gen_btn_topleft:
				if (canGoBack()) {
					this.finishActivity();
				}
				break;
		}
	}

	@Override
	public void onLoadmore (RefreshLayout refreshlayout) {
		requestCourses();
	}

	@Override
	public void onRefresh (RefreshLayout refreshlayout) {
		page = 1;
		requestCourses();
		// Re-enables load-more, which an empty first page may have turned off.
		refreshLayout.setEnableLoadmore(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		FloatPlayerWindow.getInstance().updateWindowPosition(true);
	}
}
