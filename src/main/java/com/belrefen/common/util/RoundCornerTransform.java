/*
 * A Glide transformation that rounds chosen corners of an image. It paints an opaque white mask, a
 * rounded rectangle with squares over corners that must stay square, then draws the source with
 * SRC_IN so only pixels inside the mask survive.
 */
package com.belrefen.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * 一个任意圆角大小的位图变换
 * 
 * 
 */
public class RoundCornerTransform extends BitmapTransformation {

	private int cornerRadius;
	/**
	 * Bit mask of rounded corners: 1 top-left, 2 top-right, 4 bottom-left, 8 bottom-right; e.g. 3
	 * rounds only the top two.
	 */
	private int corners;

	/**
	 * 
	 * 
	 * @param context
	 *            上下文
	 * @param cornerRadius
	 *            圆角大小
	 */
	public RoundCornerTransform(Context context, int cornerRadius) {
		this(context, cornerRadius, 15);
	}

	/**
	 * 
	 * 
	 * @param context
	 *            上下文
	 * @param cornerRadius
	 *            圆角大小
	 * @param corners
	 *            哪个角需要使用圆角，四个角则是1111也就是15，左上角是0001也就是1，代表该角为第几个平方的二进制值
	 */
	public RoundCornerTransform(Context context, int cornerRadius, int corners) {
		super(context);
		// The radius arrives in dp and is stored in pixels, so the pixel value reaches both
		// drawing and the cache key.
		this.cornerRadius = StringUtil.dipToPx(context, cornerRadius);
		this.corners = corners;
	}

	@Override
	protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
		Bitmap result = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint();
		Rect sourceRect = new Rect(0, 0, source.getWidth(), source.getHeight());
		Rect targetRect = new Rect(0, 0, outWidth, outHeight);
		// The whole source is scaled into the full output size, so a differing aspect ratio is
		// stretched, not cropped.
		RectF targetRectF = new RectF(targetRect);
		// 是否设置抗锯齿
		paint.setAntiAlias(true);
		// 清空画布为透明
		canvas.drawARGB(0, 0, 0, 0);
		// 设置Paint颜色
		paint.setColor(Color.WHITE);
		// 绘画一个圆角矩形
		canvas.drawRoundRect(targetRectF, cornerRadius, cornerRadius, paint);
		// 左上角只有第一位为1，需要进行左上角圆角，也就是默认不让他变直角，也就是如果0001 & corners为0的话表示没有用圆角，需要进行绘制矩形进行掩盖
		if ((corners & 0x01) == 0) {
			// A clear bit fills that corner's radius-by-radius square, covering the rounded cutout
			// so the corner stays square.
			canvas.drawRect(new Rect(0, 0, cornerRadius, cornerRadius), paint);
		}
		// 右上角只有第二位为1，需要进行右上角圆角
		if ((corners & 0x02) == 0) {
			canvas.drawRect(new Rect(outWidth - cornerRadius, 0, outWidth, cornerRadius), paint);
		}
		// 左下角只有第三位为1，需要进行左下角圆角
		if ((corners & 0x04) == 0) {
			canvas.drawRect(new Rect(0, outHeight - cornerRadius, cornerRadius, outHeight), paint);
		}
		// 右下角只有第四位为1，需要进行右下角圆角
		if ((corners & 0x08) == 0) {
			canvas.drawRect(new Rect(outWidth - cornerRadius, outHeight - cornerRadius, outWidth, outHeight), paint);
		}
		// 只保留与圆角区域相交的部分
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// 使用source绘制圆角矩形
		canvas.drawBitmap(source, sourceRect, targetRect, paint);
		return result;
	}

	@Override
	public String getId() {
		// Glide uses this id as a cache key, so it must differ whenever radius or corners differ;
		// both appear in toString.
		return toString();
	}

	@Override
	public String toString() {
		return "com.belrefen.lib.glide.GlideRoundCornerTransform" + " [cornerRadius=" + cornerRadius + ", corners=" + corners + "]";
	}
}
