/*
 * ScrollView whose height is capped at half the screen height minus 30 pixels, whatever height the
 * parent allows.
 */
package com.belrefen.home.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.ScrollView;

public class MaxHeightScrollView extends ScrollView {

	private Context context;

	public MaxHeightScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MaxHeightScrollView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Needs an Activity context; any other context throws here, the error is printed, and the
		// parent's height spec is used without the cap.
		try {
			Display display = ((Activity) context).getWindowManager()
					.getDefaultDisplay();

			DisplayMetrics displayMetrics = new DisplayMetrics();
			display.getMetrics(displayMetrics);
			// Example: a 1920px-high screen gives at most 930px; AT_MOST lets shorter content stay
			// shorter.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(
					displayMetrics.heightPixels / 2 - 30,
					MeasureSpec.AT_MOST); // 最高为屏幕高度的一半减30
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
