/*
 * Holds the home list header: an auto-rolling ad bar, a course-category tab bar and a subject tab
 * bar. The header is either bound from a given view or inflated from home_head_view. Only the
 * inflated path installs a placeholder ad adapter at once, so a bound header shows no ads until
 * setAdItems is called. setAdItems, setSubjects and setCourseTypes turn model lists into an
 * adapter or into parallel name and id arrays, passing on the listener given to the constructor.
 */
package com.belrefen.home.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.belrefen.account.Subject;
import com.belrefen.common.base.TitleBarViews;
import com.belrefen.course.model.CourseType;
import com.belrefen.home.entity.AdInfo;
import com.belrefen.home.view.ADBarView;
import com.belrefen.home.view.TabHorizontalBar;
import com.belrefen.util.ui.listener.UiEventListener;
import com.sylera.snail.cpa.R;

import java.util.ArrayList;
import java.util.List;

public class HomeHeadHolder implements AdapterView.OnItemClickListener {

	private Context context;
	private UiEventListener listener;

	public View headView;

	// ad
	private ADBarView adBar;
	private TabHorizontalBar courseCategoryBar;
	private TabHorizontalBar subjectBar;

	/**
	 * A null view means a new header is inflated; otherwise the given view's children are bound.
	 */
	public HomeHeadHolder(Context ctx, UiEventListener listener, View view) {
		this.context = ctx;
		this.listener = listener;

		if (view != null) {
			bindViews(view);
		} else {
			inflateHeadView(listener);
		}

	}

	/**
	 * 通过传递过来的 View 直接绑定控件
	 * 
	 * @param vg
	 */
	private void bindViews(View vg) {
		headView = vg;
		adBar = (ADBarView) vg.findViewById(R.id.home_ad_group);
		TitleBarViews.setHeightByRatio(vg.getContext(), adBar, 2.0f);

		courseCategoryBar = (TabHorizontalBar) vg
				.findViewById(R.id.home_tab_course_category);
		subjectBar = (TabHorizontalBar) vg.findViewById(R.id.home_tab_subject);

		courseCategoryBar.setOverScrollMode(View.OVER_SCROLL_NEVER);
		subjectBar.setOverScrollMode(View.OVER_SCROLL_NEVER);

	}

	/**
	 * 通过 inflate 方式初始化 View
	 * 
	 * @param listener
	 */
	private void inflateHeadView(UiEventListener listener) {
		headView = LayoutInflater.from(context).inflate(
				R.layout.home_head_view, null);
		adBar = (ADBarView) headView.findViewById(R.id.home_ad_group);
		TitleBarViews.setHeightByRatio(headView.getContext(), adBar, 2.0f);

		setAdItems(null);

		courseCategoryBar = (TabHorizontalBar) headView
				.findViewById(R.id.home_tab_course_category);
		subjectBar = (TabHorizontalBar) headView
				.findViewById(R.id.home_tab_subject);

		courseCategoryBar.setOverScrollMode(View.OVER_SCROLL_NEVER);
		subjectBar.setOverScrollMode(View.OVER_SCROLL_NEVER);
	}

	public void startAds() {
		if (adBar != null)
			adBar.startAutoRoll();
	}
	
	/**
	 * Names and ids are parallel arrays with one slot per subject; a null subject leaves a null
	 * name and id 0 at its index, and a null list leaves the bar untouched.
	 */
	public void setSubjects(List<Subject> subjects){
		if (subjects != null) {
			String[] names = new String[subjects.size()];
			int[] ids = new int[names.length];

			for (int i = 0; i < subjects.size(); i++) {
				Subject subject = subjects.get(i);
				if (subject == null) {
					continue;
				}
				names[i] = subject.getName();
				ids[i] = subject.getSubjectId();
			}
			subjectBar.setType(4);
			subjectBar.setData(names,ids, listener);
			subjectBar.setVisibility(View.VISIBLE);
		}	
	}
	public void stopAds() {
		if (adBar != null)
			adBar.stopAutoRoll();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	/**
	 * Never leaves the bar empty: null becomes a new list, and an empty list gets one default
	 * AdInfo added, which also changes the caller's list. With fewer than two items the adapter
	 * runs in single mode so a lone ad does not page endlessly, while 3 items give the endless
	 * count.
	 */
	public void setAdItems(List<AdInfo> items) {
		if (items == null) {
			items = new ArrayList<AdInfo>();
		}
		// 首页广告 一直存在
		if (items.size() < 1) {
			items.add(new AdInfo());
		}
		AdPagerAdapter adapter = new AdPagerAdapter(items);
		adapter.setListener(listener);
		if (items.size() < 2) {
			adapter.setSingle(true);
		} else {
			adapter.setSingle(false);
		}
		adBar.setAdapter(adapter);
		adBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Reads the checked position from the subject bar.
	 */
	public int getSelectedSubjectPosition() {
		return subjectBar.getCheckPosition();
	}

	/**
	 * Index 0 is the all entry with id 0 and each type moves up one, e.g. two types give names
	 * [all, t0, t1] and ids [0, id0, id1]; a null type leaves its slot null and 0.
	 */
	public void setCourseTypes(List<CourseType> types) {
		if (types != null) {
			String[] names = new String[types.size() + 1];
			int[] ids = new int[names.length];

			names[0] = context.getString(R.string.course_type_all);
			ids[0] = 0;

			for (int i = 0; i < types.size(); i++) {
				CourseType type = types.get(i);
				if (type == null) {
					continue;
				}
				names[i + 1] = type.getName();
				ids[i + 1] = type.getTypeId();
			}
			courseCategoryBar.setData(names, ids, listener);
			courseCategoryBar.setVisibility(View.VISIBLE);
		}
	}
}
