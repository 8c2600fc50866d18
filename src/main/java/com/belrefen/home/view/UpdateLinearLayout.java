/*
 * Paints a shape in the app's main colour over the top of the layout after the children are drawn,
 * so it covers whatever sits there. The shape is a 20dp band with 18dp rounded top corners plus
 * the filled lower half of an oval that reaches 20dp past each side.
 */
package com.belrefen.home.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.sylera.snail.cpa.R;

public class UpdateLinearLayout extends LinearLayout {

	private Resources resources;
	private Paint paint;
	private final float density;

	public UpdateLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		resources = getResources();
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		density = resources.getDisplayMetrics().density;
	}
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int color = resources.getColor(R.color.app_main_color);
		paint.setColor(color);
		// The band is 20dp tall. Only the first four radii, the top-left and top-right pairs, are
		// rounded.
		RectF rect = new RectF(0, 0, getWidth(), 20*density);
		float[] radii = new float[] { 18*density, 18*density, 18*density, 18*density, // 左上、右上角半径为18dp
				0, 0, 0, 0
		};
		Path path = new Path();
		path.addRoundRect(rect, radii, Path.Direction.CCW);
		canvas.drawPath(path, paint);
		// The oval spans from -20dp to 50dp vertically, so its centre is at 15dp. Sweeping from 0
		// to 180 degrees fills the part below that line, down to 50dp.
		RectF r = new RectF(-20 * density, -20 * density,
				getWidth() + 20 * density, 50 * density);
		canvas.drawArc(r, 0, 180, false, paint);

	}

}
