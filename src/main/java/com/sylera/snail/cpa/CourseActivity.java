/*
 * Hosts one course or knowledge-point fragment chosen by a short type code, which the launchers
 * store under the intent extra "KEY". Only codes 300, 302, 304, 606 to 610 and 621 give a page;
 * any other code, including 301 and 303, returns null.
 */
package com.sylera.snail.cpa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.belrefen.common.base.BaseFragment;
import com.belrefen.common.base.SingleFragmentActivity;
import com.belrefen.course.fragment.CourseDetailFragment;
import com.belrefen.course.fragment.CourseListFragment;
import com.belrefen.course.fragment.FreeCourseFragment;
import com.belrefen.course.fragment.LiveRoomWebFragment;
import com.belrefen.home.fragment.SelectSubjectFragment;
import com.belrefen.knowledge.ui.KnowledgeDetailFragment;
import com.belrefen.knowledge.ui.KnowledgeListFragment;
import com.belrefen.knowledge.ui.KnowledgeSearchFragment;
import com.belrefen.knowledge.ui.PopularSearchFragment;

/**
 * 课程、考点页面的宿主
 */
public class CourseActivity extends SingleFragmentActivity {

	public static final void launch(Activity activity, short type) {
		CourseActivity.launchWithIntent(activity, new Intent(), type);
	}

	public static final void launchWithIntent(Context activity, Intent intent,
											  short type) {
		// The context must be an Activity, otherwise the cast throws ClassCastException; extras
		// already on the passed intent, such as ids the fragment reads, are kept.
		Activity act = (Activity) activity;
		intent.putExtra("KEY", type);
		intent.setClass(act, CourseActivity.class);
		act.startActivity(intent);
	}

	@Override
	protected Fragment createFragment(short type) {
		BaseFragment f = null;
		// Declared as BaseFragment, so every class created below must extend it. A new instance is
		// made on each call.
		switch (type) {
			case 300:
				f = new CourseDetailFragment();
				break;
			case 302:
				f = new CourseListFragment();
				break;
			case 304:
				f = new LiveRoomWebFragment();
				break;
			case 606:
				f = new KnowledgeListFragment();
				break;
			case 607:
				f = new KnowledgeSearchFragment();
				break;
			case 608:
				f = new PopularSearchFragment();
				break;
			case 609:
				f = new KnowledgeDetailFragment();
				break;
			case 610:
				f = new SelectSubjectFragment();
				break;
			case 621:
				f = new FreeCourseFragment();
				break;
			default:
		}
		return f;
	}
}
