/*
 * Row in the all-courses list, bound from a CourseInfo: title, subject initial in an outlined box,
 * date range, lesson count, a studying-now state shown when nowStudy is 1, and a row of teachers.
 * As in the home course card, the teacher row is rebuilt on every bind, and after layout a posted
 * task hides the teachers that overflow and adds a more hint.
 */
package com.belrefen.home.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belrefen.common.util.AppInfo;
import com.belrefen.course.model.Teacher;
import com.belrefen.home.entity.CourseInfo;
import com.belrefen.util.ui.view.BaseItemView;
import com.sylera.snail.cpa.R;

import java.util.List;

public class MyCourseAllItemView extends BaseItemView {

	private TextView timeView, durationView;
	private TextView titleView, subjectView,stateView;
	private LinearLayout teacherLayout;

	public MyCourseAllItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onInitViews() {
		subjectView = (TextView) findViewById(R.id.item_all_course_tv_subject);
		// The outline is built once here: a 1px stroke in the app main color with no fill.
		GradientDrawable gd = new GradientDrawable();
		gd.setStroke(1, getResources().getColor(
				R.color.app_main_color));
		subjectView.setBackgroundDrawable(gd);
		titleView = (TextView) findViewById(R.id.item_all_course_tv_title);
		timeView = (TextView) findViewById(R.id.item_all_course_tv_time);
		durationView = (TextView) findViewById(R.id.item_all_course_tv_course_duration);
		stateView=(TextView) findViewById(R.id.itme_all_course_state);
		teacherLayout = (LinearLayout) findViewById(R.id.home_gv_teacher_info);
	}

	@Override
	protected void onRelease() {

	}

	@Override
	protected void onBind(Object data) {
		if (null == data || !(data instanceof CourseInfo)) {
			return;
		}
		CourseInfo course = (CourseInfo) data;
		titleView.setText(course.getName());
		// Needs a non-empty subject name.
		subjectView.setText(course.getSubjectName().substring(0, 1));
		timeView.setText(String.format(getResources().getString(
				R.string.course_curricula_time), course.getDateRange()));
		durationView.setText(String.format(getResources().getString(
				R.string.course_part_num), course.getPartNum()));
		stateView.setVisibility(course.getNowStudy()==1?View.VISIBLE:View.GONE);

		final List<Teacher> teachers = course.getTeachers();
		// Removes the teachers and the more hint from any earlier bind.
		teacherLayout.removeAllViews();
		if (teachers != null && teachers.size() > 0) {
			for (int i = 0; i < teachers.size(); i++) {
				Teacher teacher = teachers.get(i);

				View item = LayoutInflater.from(context).inflate(
						R.layout.home_item_user_info, null);
				ImageView photo = (ImageView) item
						.findViewById(R.id.home_iv_teacher_photo);
				Glide.with(context).load(
						teacher.getHeadUrl())
						.placeholder(R.drawable.ac_default_avatar).into(photo);
				TextView name = (TextView) item
						.findViewById(R.id.home_tv_teacher_name);
				name.setText(teacher.getName());
				teacherLayout.addView(item);
			}

			// Runs after layout so getWidth returns real sizes.
			teacherLayout.post(new Runnable() {

				@Override
				public void run() {
					int width = teacherLayout.getWidth();
					int total = 0;
					int start = -1;
					for (int i = 0; i < teacherLayout.getChildCount(); i++) {
						View childView = teacherLayout.getChildAt(i);
						// 获取子view的实际的宽度
						total += childView.getWidth();
						// 累计宽度加上33dp超出容器宽度时隐藏
						if (total + 33.0f * AppInfo.density > width) {
							childView.setVisibility(View.GONE);
							if (start < 0) {
								start = i;
							}
						} else {
							childView.setVisibility(View.VISIBLE);
						}
					}

					// Appends a single more hint when any teacher was hidden.
					if (start > -1) {
						// 有被隐藏的老师时，追加“更多”提示
						View more = LayoutInflater.from(context).inflate(
								R.layout.home_item_hint_more, null);
						View moreDot = more
								.findViewById(R.id.home_iv_teacher_photo);
						GradientDrawable drawable = new GradientDrawable();
						drawable.setColor(0xfff2f2f2);
						drawable.setShape(GradientDrawable.OVAL);
						moreDot.setBackgroundDrawable(drawable);
						teacherLayout.addView(more);
					}
				}
			});
		}
	}

}
