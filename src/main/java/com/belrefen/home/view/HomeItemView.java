/*
 * Course card for the home list, filled from a CourseInfo by onBind into either a free-course
 * layout (title and cover thumbnail) or a regular layout (title, subject initial, date range,
 * lesson count, category). Both layouts share the price, buyer count, recommended label and
 * teacher row. The teacher row is rebuilt on every bind, then trimmed after layout by a posted
 * task that hides the teachers that do not fit and adds a more hint.
 */
package com.belrefen.home.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belrefen.common.util.AppInfo;
import com.belrefen.common.util.StringUtil;
import com.belrefen.course.model.Teacher;
import com.belrefen.home.entity.CourseInfo;
import com.belrefen.util.ui.view.BaseRelativeItemView;
import com.sylera.snail.cpa.CpaApplication;
import com.sylera.snail.cpa.R;

import java.util.List;

public class HomeItemView extends BaseRelativeItemView {

	private TextView titleView, freeTitleView, subjectView,
			timeView,priceView, durationView,payNumView,offerPriceView,categoryView;
	private LinearLayout freeLayout, courseLayout;
	private LinearLayout teacherLayout;
	private ImageView labelView, thumbView;

	public HomeItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onInitViews() {
		subjectView = (TextView) findViewById(R.id.home_tv_subject);
		freeTitleView = (TextView) findViewById(R.id.home_tv_title_free);
		titleView = (TextView) findViewById(R.id.home_tv_title);
		timeView = (TextView) findViewById(R.id.home_tv_time);
		durationView = (TextView) findViewById(R.id.home_tv_course_duration);
		priceView= ((TextView) findViewById(R.id.home_tv_price));
		// Struck-through text marks this as the original price beside the offer price.
		priceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		offerPriceView=((TextView) findViewById(R.id.home_tv_offer_price));
		payNumView= ((TextView) findViewById(R.id.home_tv_pay_num));
	
		freeLayout = (LinearLayout) findViewById(R.id.free_course_ll);
		courseLayout = (LinearLayout) findViewById(R.id.course_ll);
		teacherLayout = (LinearLayout) findViewById(R.id.home_gv_teacher_info);
		labelView = (ImageView) findViewById(R.id.home_iv_label);
		//免费课程,封面缩略图
		thumbView=(ImageView) findViewById(R.id.course_thumb_img);
		//课程类别
		categoryView=(TextView) findViewById(R.id.home_tv_course_category);
	}

	@Override
	protected void onRelease() {

	}

	@Override
	protected void onBind(Object data) {

		// Anything other than a CourseInfo leaves the views showing their previous content.
		if (data == null || !(data instanceof CourseInfo)) {
			return;
		}
		CourseInfo course = (CourseInfo) data;
		// Big courses show a preformatted display price and blank the struck-through price; others
		// show the offer price with the original as ￥ followed by the price.
		if (course.isBig()) {
			offerPriceView.setText(course.getShowPrice());
			priceView.setText("");
		}else {
			offerPriceView.setText(String.valueOf(course.getOfferPrice()));
			priceView.setText("￥"+course.getPrice());
		}

		//TODO 为何需要context
		Context context=CpaApplication.getInstance().getApplicationContext();
		// Only one of the two layouts is visible, so each branch hides the other.
		if (course.isFreeCourseType()) {//免费课程
			courseLayout.setVisibility(View.GONE);
			freeLayout.setVisibility(View.VISIBLE);
			freeTitleView.setText(course.getName());
			Glide.with(context).load(course.getThumb()).placeholder(R.drawable.home_bg_ad_img_default)
					.error(R.drawable.home_bg_ad_img_default).into(thumbView);
			
		} else {
			freeLayout.setVisibility(View.GONE);
			courseLayout.setVisibility(View.VISIBLE);
			titleView.setText(course.getName());
			// Shows only the first character of the subject name, so the name must be non-empty.
			subjectView.setText(course.getSubjectName().substring(0, 1));
			timeView.setText(String.format(getResources().getString(R.string.course_curricula_time), course.getDateRange()));
			durationView.setText(String.format(getResources().getString(R.string.course_part_num), course.getPartNum()));
			
			//设置课程类别
			if (StringUtil.isEmpty(course.getClasses())) {
				categoryView.setVisibility(View.GONE);
			}else{
				categoryView.setText(course.getClasses());	
				categoryView.setVisibility(View.VISIBLE);
			}
		
		}
		payNumView.setText(String.format(getResources().getString(R.string.course_buy_number), course.getBuyNum()));
		// Only the value 1 shows the recommended label.
		if (course.isTj() == 1) {
			labelView.setVisibility(View.VISIBLE);
		} else {
			labelView.setVisibility(View.GONE);
		}

		final List<Teacher> teachers = course.getTeachers();
		// Clears the teachers and any more hint left from a previous bind.
		teacherLayout.removeAllViews();
		if (teachers != null && teachers.size() > 0) {
			final Context c = teacherLayout.getContext();
			if (null != c) {
				for (int i = 0; i < teachers.size(); i++) {
					Teacher teacher = teachers.get(i);

					View item = LayoutInflater.from(c).inflate(
							R.layout.home_item_user_info, null);
					ImageView photo = (ImageView) item
							.findViewById(R.id.home_iv_teacher_photo);
					Glide.with(c).load(teacher.getHeadUrl())
							.placeholder(R.drawable.ac_default_avatar).into(photo);
					TextView name = (TextView) item
							.findViewById(R.id.home_tv_teacher_name);
					name.setText(teacher.getName());
					teacherLayout.addView(item);
				}

				// Posted so it runs after layout, when the container and each teacher item have
				// real widths; read right away, they would still be zero.
				teacherLayout.post(new Runnable() {

					@Override
					public void run() {
						// A child is hidden once the running width total plus a 33dp reserve
						// exceeds the container width. Hidden children still count toward the
						// total, so after the first overflow every later child is hidden too.
						// Example: 300px wide, density 2 (66px reserve), items 100px each: 166 and
						// 266 fit, the third reaches 366, so two stay visible and start becomes 2.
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

						// start holds the index of the first hidden teacher; it stays -1 when all
						// teachers fit, and then no hint is added.
						if (start > -1) {
							// 有被隐藏的老师时，追加“更多”提示
							View more = LayoutInflater.from(c).inflate(
									R.layout.home_item_hint_more, null);
							View moreDot = more
									.findViewById(R.id.home_iv_teacher_photo);
							// The hint's dot is a filled oval drawn in code.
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
}
