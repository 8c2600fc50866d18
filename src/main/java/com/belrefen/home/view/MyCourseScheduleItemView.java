/*
 * Row in a course schedule, bound from a CoursePart: lesson name, live time, the first teacher's
 * photo and name, and a colored state tag taken from the live status. All live fields are cleared
 * before they are filled, so a row without live info shows blanks instead of an earlier lesson's
 * values.
 */
package com.belrefen.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belrefen.course.model.CoursePart;
import com.belrefen.course.model.LiveInfo;
import com.belrefen.course.model.Teacher;
import com.belrefen.util.ui.view.RoundImageView;
import com.belrefen.util.ui.view.BaseItemView;
import com.sylera.snail.cpa.R;

import java.util.List;

public class MyCourseScheduleItemView extends BaseItemView {

	private TextView titleView, stateView, timeView, teacherNameView;
	private RoundImageView photoView;
	private LinearLayout lineLayout;

	public MyCourseScheduleItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onInitViews() {
		titleView = (TextView) findViewById(R.id.itme_schedule_title);
		stateView = (TextView) findViewById(R.id.itme_schedule_state);
		timeView = (TextView) findViewById(R.id.course_tv_time);
		photoView = (RoundImageView) findViewById(R.id.course_teacher_photo);
		teacherNameView = (TextView) findViewById(R.id.course_teacher_name);
		lineLayout = (LinearLayout) findViewById(R.id.course_ll_line);
	}

	@Override
	protected void onRelease() {

	}

	@Override
	protected void onBind(Object data) {
		if (null == data || !(data instanceof CoursePart)) {
			return;
		}
		// 只有第一条item显示顶部线条
		if (position == 0) {
			lineLayout.setVisibility(View.VISIBLE);
		} else {
			lineLayout.setVisibility(View.GONE);
		}
		CoursePart part = (CoursePart) data;
		titleView.setText(part.getName());
		// 复用的 item 先清空上一条的时间、状态和老师
		timeView.setText("");
		stateView.setText("");
		stateView.setBackgroundResource(R.color.transparent);
		// Cancels any photo load still pending from the previous binding so it cannot land over
		// this row's avatar.
		Glide.clear(photoView);
		photoView.setImageResource(R.drawable.ac_default_avatar);
		teacherNameView.setText("");
		LiveInfo info = part.getLiveInfo();
		if (info != null) {
			timeView.setText(String.format(getResources().getString(
					R.string.course_curricula_time), info.getTimeText()));
			List<Teacher> teachers = info.getTeachers();
			if (teachers != null && teachers.size() > 0) {
				// Only the first teacher is shown.
				Teacher teacher = teachers.get(0);
				if (null != teacher) {
					Glide.with(titleView.getContext()).load(
							teacher.getHeadUrl())
							.placeholder(R.drawable.ac_default_avatar)
							.into(photoView);
					teacherNameView.setText(teacher.getName());
				}
			}

			// Statuses 1 and 3 both show as live in red text, 4 as playback and 5 as no playback;
			// any other status leaves the tag blank and transparent.
			switch (info.getNowStatus()) {
			case 1:// 直播中
			case 3:
				stateView.setText(R.string.live_doing);
				stateView.setTextColor(getResources().getColor(
						R.color.gen_txt_red));
				stateView.setBackgroundResource(R.drawable.border_shallow_btn_bg);
				break;
			case 4:// 回放
				stateView.setText(R.string.live_play_back);
				stateView.setTextColor(getResources().getColor(
						R.color.gen_txt_title));
				stateView.setBackgroundResource(R.drawable.gray_shallow_btn_bg);
				break;
			case 5:// 暂无回放
				stateView.setText(R.string.live_not_have_play_back);
				stateView.setTextColor(getResources().getColor(
						R.color.gen_txt_title));
				stateView.setBackgroundResource(R.drawable.gray_shallow_btn_bg);
				break;
			default:
				stateView.setText("");
				stateView.setBackgroundResource(R.color.transparent);
				break;
			}
		}
	}
}
