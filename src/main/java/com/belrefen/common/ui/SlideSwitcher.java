/*
 * Draws a pill-shaped on/off switch whose colour and knob side follow a single boolean. A tap
 * flips the state, redraws and then tells the optional listener.
 */
package com.belrefen.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 开关按钮，点击切换
 */
public class SlideSwitcher extends View implements View.OnClickListener {

	private boolean open;
	private SlideListener slideListener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Only the XML-inflation constructor exists; the view registers itself as its own click
	 * listener.
	 */
	public SlideSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public void setSlideListener(SlideListener listener) {
		slideListener = listener;
	}

	public void setOpen(boolean open) {
		this.open = open;
		invalidate();
	}

	@Override
	public void onClick(View v) {
		// The state is flipped before the listener runs, so onSwitch receives the new value.
		setOpen(!open);
		if (slideListener != null) {
			slideListener.onSwitch(this, open);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		paint.setColor(open ? 0xFF5550FC : 0xFFCCCCCC);
		// A corner radius of half the height turns the rectangle into a pill.
		canvas.drawRoundRect(0, 0, w, h, h / 2F, h / 2F, paint);
		paint.setColor(0xFFFFFFFF);
		// The knob centre sits half a height from the left or right edge; its radius is 2 px
		// smaller than half the height, leaving a thin ring of track colour.
		canvas.drawCircle(open ? w - h / 2F : h / 2F, h / 2F, h / 2F - 2, paint);
	}

	public interface SlideListener {
		void onSwitch(SlideSwitcher s, boolean open);
	}
}
