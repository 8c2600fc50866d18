/*
 * Auto-scrolling ad banner: a full-size ViewPager with a centered row of round indicator dots over
 * its bottom edge. setAdapter resets the pager, builds one dot per ad when there is more than one,
 * and, unless setIsCirculationRoll(true) was called, posts this view as a Runnable that moves the
 * pager one page forward every 3 seconds. Pressing or dragging stops the timer, lifting or
 * cancelling restarts it, and detaching from the window stops it. onPageSelected recolors the dots
 * on every page change, whether the timer or a swipe made it.
 */
package com.belrefen.home.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belrefen.common.util.StringUtil;
import com.belrefen.home.main.BaseAdPagerAdapter;

/** @category 广告栏滚动，轮播类 */
public class ADBarView extends RelativeLayout implements ViewPager.OnPageChangeListener, Runnable {

	private LinearLayout dotContainer;
	/**
	 * Number of ads, copied from the adapter's getItemCount in setAdapter and zeroed by reset;
	 * dots exist only when it is above one.
	 */
	private int pageCount;
	private ViewPager viewPager;
	private Context context;
	private BaseAdPagerAdapter adapter;
	/**
	 * True while a delayed run() is meant to be pending; startAutoRoll checks it so a second,
	 * parallel 3-second chain is never scheduled.
	 */
	private boolean autoRolling;
	private OnTouchListener touchListener;
	/**
	 * When true, neither setAdapter nor lifting a finger starts auto-roll.
	 */
	private boolean circulationRoll;

	public ADBarView(Context context) {
		super(context);
		init(context);
	}

	public ADBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ADBarView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	/**
	 * The two colors here must match those in onPageSelected, which recolors this same
	 * GradientDrawable in place instead of replacing it.
	 */
	private ImageView createDot(boolean isSelected) {
		ImageView dot = new ImageView(context);
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.OVAL);
		drawable.setColor(isSelected?0xfff0f0f0:0xffffe5ba);
		dot.setImageDrawable(drawable);
		return dot;
	}

	private void init(Context context) {
		this.context = context;
		viewPager = new ViewPager(context);
		if (touchListener != null) {
			viewPager.setOnTouchListener(touchListener);
		}
		viewPager.setOnPageChangeListener(this);
		LayoutParams pagerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(viewPager, pagerParams);
		dotContainer = new LinearLayout(context);
		LayoutParams dotsParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		dotsParams.bottomMargin=StringUtil.dipToPx(this.context, 10f);
		dotsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		dotContainer.setOrientation(LinearLayout.HORIZONTAL);
		dotContainer.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(dotContainer, dotsParams);

	}

	/**
	 * An out-of-range pos falls back to the first dot. Each dot is 8dp square with 4dp on each
	 * side, so a row of three dots is 48dp wide. Dots are appended, so the container must already
	 * be empty, as reset leaves it.
	 */
	private void addDots(int pos) {
		if (pos < 0 || pos >= pageCount) {
			pos = 0;
		}
		for (int i = 0; i < pageCount; i++) {
			ImageView dot = createDot(i==pos);
			int dotSize =StringUtil.dipToPx(context, 8f);
			LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dotSize, dotSize);
			dotParams.rightMargin=dotParams.leftMargin=StringUtil.dipToPx(context, 4f);
			dotContainer.addView(dot, dotParams);
		}
	}

	/**
	 * Needs at least two items, so a single ad never rolls, and a chain that is already running is
	 * not doubled.
	 */
	private boolean canStartAutoRoll() {
		return !autoRolling && getAdapter() != null && getAdapter().getItemCount() > 1;
	}

	public void reset() {
		adapter = null;
		viewPager.setAdapter(null);
		dotContainer.removeAllViews();
		pageCount = 0;
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	/** @category 开启滚动，默认 滚动间隔3s */
	public void startAutoRoll() {
		if (canStartAutoRoll()) {
			autoRolling = true;
			postDelayed(this, 3000);
		}
	}

	@Override
	public void onPageSelected(int position) {
		for (int index = 0; index < pageCount; index++) {
			// The modulo maps pager positions past the ad count back onto a dot, e.g. position 7
			// with 3 ads lights dot 1.
			boolean flag = position % pageCount == index;
			GradientDrawable draw = (GradientDrawable) ((ImageView) dotContainer.getChildAt(index)).getDrawable();
			draw.setColor(flag?0xfff0f0f0:0xffffe5ba);
		}
	}

	public void stopAutoRoll() {
		if (autoRolling) {
			autoRolling = false;
			removeCallbacks(this);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_CANCEL:// 取消事件
		case MotionEvent.ACTION_UP:// 抬起事件
			// Resumes rolling once the finger lifts, unless auto-roll is disabled.
			if (!circulationRoll) {
				startAutoRoll();
			}
			break;
		case MotionEvent.ACTION_DOWN:// 按住事件
		case MotionEvent.ACTION_MOVE:// 滑动事件
			// Any press or drag pauses the timer so the page does not change under the finger.
			stopAutoRoll();
			break;
		}
		// Events always continue to the children, so the pager still handles the swipe.
		return super.dispatchTouchEvent(ev);
	}

	public BaseAdPagerAdapter getAdapter() {
		return adapter;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removes the pending run() so the detached view stops posting itself.
		stopAutoRoll();
		super.onDetachedFromWindow();
	}

	@Override
	public void run() {
		if (viewPager.getAdapter() != null) {
			int pos = viewPager.getCurrentItem();
			// Moves one page forward and reschedules, so the chain repeats every 3 seconds until
			// removeCallbacks runs or the pager loses its adapter.
			viewPager.setCurrentItem(++pos);
			postDelayed(this, 3000);
		}
	}

	/**
	 * @category 设置滚动的adapter
	 * @param adapter
	 */
	public void setAdapter(BaseAdPagerAdapter adapter) {
		// reset drops the old adapter and dots; stopAutoRoll then cancels the old chain so it
		// cannot advance the new pages.
		reset();
		stopAutoRoll();
		this.adapter = adapter;
		viewPager.setAdapter(adapter);
		// Re-applies the listener stored by setOnTouchListener to the pager.
		if (touchListener != null) {
			viewPager.setOnTouchListener(touchListener);
		}
		if (adapter != null) {
			pageCount = adapter.getItemCount();
			// A single ad gets no dots.
			if (pageCount > 1) {
				addDots(0);
			}
			//自动轮播
			if (!circulationRoll) {
				// Clears any stray pending run() before a fresh 3-second chain starts.
				removeCallbacks(this);
				startAutoRoll();
			}
			
		}

	}

	/**
	 * 设置为true时不自动轮播
	 * 
	 * @param isCirculationRoll
	 *            为true时不自动轮播
	 */
	public void setIsCirculationRoll(boolean isCirculationRoll) {
		this.circulationRoll = isCirculationRoll;
	}

	@Override
	public void setOnTouchListener(OnTouchListener l) {
		// Stored so setAdapter can re-apply it; the listener goes on the inner ViewPager, not on
		// this layout.
		this.touchListener = l;
		viewPager.setOnTouchListener(l);
	}

}
