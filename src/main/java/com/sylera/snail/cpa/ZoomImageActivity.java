/*
 * Shows image addresses passed by intent in a pager with a "current/total" counter, and closes
 * when a UI event arrives. start passes the starting position and the list. onCreate falls back to
 * an empty list when none was passed.
 */
package com.sylera.snail.cpa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.belrefen.common.base.BaseActivity;
import com.belrefen.faq.adapter.PhotoPagerAdapter;
import com.belrefen.util.ui.listener.UiEventListener;

import java.util.ArrayList;

/**
 * 图片大图浏览：可左右切换、双指缩放，单击关闭
 */
public class ZoomImageActivity extends BaseActivity implements UiEventListener,
		ViewPager.OnPageChangeListener {

	private TextView indexView;
	private int count;

	public static final void start(Activity activity, int position,
			ArrayList<String> images) {
		Intent intent = new Intent(activity, ZoomImageActivity.class);
		intent.putExtra("position", position);
		intent.putStringArrayListExtra("images", images);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zoom_image);
		ArrayList<String> images = getIntent().getStringArrayListExtra("images");
		if (images == null) {
			images = new ArrayList<String>();
		}
		// onPageSelected reads count to build the counter, so count must be set before the first
		// call below.
		count = images.size();
		int position = getIntent().getIntExtra("position", 0);
		indexView = (TextView) findViewById(R.id.zoom_index);
		ViewPager pager = (ViewPager) findViewById(R.id.zoom_pager);
		pager.setAdapter(new PhotoPagerAdapter(this, images));
		pager.addOnPageChangeListener(this);
		// Only an in-range position moves the pager; 0 is already its first page, and a value out
		// of range leaves it there.
		if (position > 0 && position < count) {
			pager.setCurrentItem(position);
		}
		// Called directly so that the counter is also filled when the pager stays on page 0, where
		// no selection event fires.
		onPageSelected(pager.getCurrentItem());
	}

	@Override
	public void onUiEvent(short eventType, Object... objs) {
		// 单击图片关闭
		finish();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// The counter is one-based: index 2 of 5 shows 3/5. With no images it is empty.
		indexView.setText(count > 0 ? (position + 1) + "/" + count : "");
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
