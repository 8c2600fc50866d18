/*
 * Draws a rating as starCount copies of one drawable resource, laid left to right with a gap given
 * in dp. The setters only store values, and onDraw does the work.
 */
package com.belrefen.course.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 绘制课程的评分
 */
public class StarProgressBar extends View {

	// 显示的星星个数
	private int starCount;

	// 星星图片Id
	private int drawId;

	// 星星与星星之间的间隔
	private int padding;

	private Paint paint;

	private Resources resources;

	private float density;

	public StarProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	private void initPaint() {
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		resources = getResources();
		density = resources.getDisplayMetrics().density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn until both a positive star count and a resource id are set.
		if (starCount < 1 || drawId < 1) {
			return;
		}
		int height = getHeight();
		int width = getWidth();
		float h = 0;
		float x = 0;
		// The bitmap is decoded on every draw. It is vertically centred only when the view is
		// taller than 1 px, using integer division for the offset.
		Bitmap bm = BitmapFactory.decodeResource(resources, drawId);
		if (height > 1) {
			h = (height - bm.getHeight()) / 2;
		}
		for (int i = 0; i < starCount; i++) {
			// Each step is the bitmap width plus padding times density. For example, 30 px stars,
			// padding 5 and density 2 put stars at x 0, 40 and 80.
			x = i * (bm.getWidth() + padding * density);
			canvas.drawBitmap(bm, x, h, paint);
		}
	}

	public void setDrawId(int drawId) {
		this.drawId = drawId;
	}

	public void setNumStars(int numStars) {
		this.starCount = numStars;
	}

	public void setStarPadding(int starPadding) {
		this.padding = starPadding;
	}
}
