/*
 * Implements a TextView with centered text drawn over a filled rounded rectangle, with the normal
 * background made transparent. onDraw picks the disabled, pressed or normal color, fills the whole
 * view with the corner radius, and then lets the TextView draw the text on top. setCorner takes dp
 * and stores pixels.
 */
package com.belrefen.util.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class RoundRectButton extends TextView {

	private Paint paint;
	private RectF rect;
	private float density;
	private int cornerRadius;

	private int disabledColor;
	private int pressedColor;
	private int normalColor;

	/**
	 * This constructor sets no color or corner, so the fill stays at color 0 with square corners
	 * until setBgColor and setCorner are called.
	 */
	public RoundRectButton(Context context) {
		super(context);
		initPaint();
	}

	public RoundRectButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
		setBgColor(0xcc000000);
		setCorner(8);
	}

	private final void initPaint() {
		density = getContext().getResources().getDisplayMetrics().density;
		rect = new RectF();
		paint = new Paint();
		paint.setAntiAlias(true);
		setBackgroundColor(Color.TRANSPARENT);
		setGravity(Gravity.CENTER);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		rect.set(0, 0, getWidth(), getHeight());
		if (!isEnabled()) {
			paint.setColor(disabledColor);
		} else if (isPressed()) {
			paint.setColor(pressedColor);
		} else {
			paint.setColor(normalColor);
		}
		canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
		super.onDraw(canvas);
	}

	@Override
	public void setBackgroundResource(int resid) {
		super.setBackgroundResource(resid);
	}

	/**
	 * All three state colors get the same value, so the fill looks the same in every state.
	 */
	public final void setBgColor(int bgcolor) {
		disabledColor = bgcolor;
		pressedColor = bgcolor;
		normalColor = bgcolor;

	}

	public final void setCorner(int edge) {
		// The result is truncated to whole pixels. For example, 8 dp at density 2.0 gives 16 px.
		cornerRadius = (int) (edge * density);
	}

	@Override
	public final void setPressed(boolean pressed) {
		super.setPressed(pressed);
		// Redraws so that onDraw picks the color for the new pressed state.
		postInvalidate();
	}

}
