/*
 * Draws the image cropped to a circle. On every onDraw, buildMask prepares an ARGB bitmap the size
 * of the content area and paints a white circle of diameter min(width, height) on it. The drawable
 * is then turned into a bitmap and painted through the image matrix with SRC_IN, so only pixels
 * inside the circle are kept. The result is drawn at the padding offset in place of the usual
 * ImageView drawing. CENTER_CROP makes the image matrix fill the area.
 */
package com.belrefen.util.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像
 */
public final class RoundImageView extends ImageView {
	private Bitmap maskBitmap;

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.CENTER_CROP);
	}


	private Bitmap toBitmap(Drawable drawable) {
		// 无固有尺寸的图（如纯色占位图）按遮罩大小绘制
		int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : maskBitmap.getWidth();
		int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : maskBitmap.getHeight();
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	private final void buildMask() {

		int width = getWidth();
		int height = getHeight();

		width = width - getPaddingLeft() - getPaddingRight();
		height = height - getPaddingTop() - getPaddingBottom();

		// For example, a 100x80 content area gives diameter 80 and a circle of radius 40 centered
		// at (50, 40).
		int diameter = width < height ? width : height;
		int mWidth = 0, mHeight = 0;
		if (maskBitmap == null) {

		} else {
			mWidth = maskBitmap.getWidth();
			mHeight = maskBitmap.getHeight();
		}
		// A changed size gives a new bitmap, the same nonzero size is cleared for reuse, and an
		// area of 0x0 with no mask yet draws nothing.
		if ((width != mWidth) || (height != mHeight)) {
			maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		} else if(width != 0 && height != 0) {
			maskBitmap.eraseColor(Color.TRANSPARENT);
		}else
			return;
		Canvas canvas = new Canvas(maskBitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		paint.setColor(Color.WHITE);

		canvas.drawCircle(width >> 1, height >> 1, diameter >> 1, paint);
		// SRC_IN keeps the source only where the circle is already drawn, which cuts the image to
		// the circle.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		Drawable bg = getDrawable();
		if (bg != null)
			canvas.drawBitmap(toBitmap(bg), getImageMatrix(), paint);
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		buildMask();
		if (maskBitmap != null)
			canvas.drawBitmap(maskBitmap, getPaddingLeft(), getPaddingTop(), null);
	}
}
