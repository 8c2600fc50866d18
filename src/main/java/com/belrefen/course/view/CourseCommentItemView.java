/*
 * Shows one course review in a list row: onInitViews looks up the avatar, name, time, text and
 * star views once, and onBind fills them from an Appraisal, loading the avatar with Glide and
 * drawing the rating as a row of star images.
 */
package com.belrefen.course.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belrefen.common.util.DateUtil;
import com.belrefen.course.model.Appraisal;
import com.belrefen.util.ui.view.BaseItemView;
import com.belrefen.util.ui.view.RoundImageView;
import com.sylera.snail.cpa.R;

/**
 * 课程中心评论列表
 */
public class CourseCommentItemView extends BaseItemView {

	public CourseCommentItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private RoundImageView userPhoto;
	private TextView userName;
	private TextView commentTime;
	private TextView commentContent;
	private StarProgressBar starBar;

	@Override
	protected void onInitViews() {
		userPhoto = (RoundImageView) findViewById(R.id.course_iv_user_photo);
		userName = (TextView) findViewById(R.id.course_tv_user_name);
		commentTime = (TextView) findViewById(R.id.course_tv_comment_time);
		commentContent = (TextView) findViewById(R.id.course_tv_comment_content);
		starBar = (StarProgressBar) findViewById(R.id.course_comment_star);
	}

	@Override
	protected void onBind(Object obj) {
		// Any other object leaves the row showing whatever it held from the previous bind.
		if (obj == null || !(obj instanceof Appraisal)) {
			return;
		}
		Appraisal appraisal = (Appraisal) obj;

		// The default avatar shows while the head image is loading.
		Glide.with(userName.getContext())
				.load(appraisal.getHeadUrl()).placeholder(R.drawable.ac_default_avatar)
				.into(userPhoto);

		userName.setText(appraisal.getNickname());
		// Two spaces separate the date from the time in the shown text.
		commentTime.setText(DateUtil.formatDate(appraisal.getRegDate(),
				"yyyy.MM.dd  HH:mm:ss"));
		commentContent.setText(appraisal.getContent());
		// Star image, gap and count are set again on every bind. StarProgressBar multiplies the
		// gap of 5 by screen density and draws exactly getStars() whole stars.
		starBar.setDrawId(R.drawable.course_ic_comment_star);
		starBar.setStarPadding(5);
		starBar.setNumStars(appraisal.getStars());
	}

	@Override
	protected void onRelease() {
	}

}
