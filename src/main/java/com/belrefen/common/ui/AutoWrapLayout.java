/*
 * Lays out child views left to right and wraps to a new row when the next child would pass the
 * right padding edge. onMeasure and onLayout run the same row-breaking rule over the non-GONE
 * children, so the measured size matches where children are placed. The shared state is the two
 * spacing fields. Measurement must run first because onLayout only reads each child's measured
 * size.
 */
package com.belrefen.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 自动换行布局：子View（标签）从左到右排列，一行放不下时换到下一行
 */
public class AutoWrapLayout extends ViewGroup {

	/**
	 * Gap between neighbours in a row and between rows, in pixels, fixed at 8dp when constructed;
	 * there is no setter.
	 */
	private int horizontalSpacing;
	private int verticalSpacing;

	public AutoWrapLayout(Context context) {
		this(context, null);
	}

	public AutoWrapLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AutoWrapLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		float density = context.getResources().getDisplayMetrics().density;
		horizontalSpacing = (int) (8 * density);
		verticalSpacing = (int) (8 * density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		// UNSPECIFIED width means no limit, so every child goes on one row; otherwise the room
		// left after horizontal padding is the wrap limit.
		int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: widthSize - getPaddingLeft() - getPaddingRight();

		int lineWidth = 0;
		int lineHeight = 0;
		int usedWidth = 0;
		int totalHeight = 0;
		boolean firstLine = true;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int cw = child.getMeasuredWidth();
			int ch = child.getMeasuredHeight();
			// The lineWidth > 0 test keeps a child wider than maxWidth on a row of its own instead
			// of breaking before it. With maxWidth 100, spacing 8 and widths 40, 40, 40: 40, then
			// 40+8+40=88, then 88+8+40=136>100, so the third child starts row two and usedWidth
			// becomes 88.
			if (lineWidth > 0 && lineWidth + horizontalSpacing + cw > maxWidth) {
				// 换行
				usedWidth = Math.max(usedWidth, lineWidth);
				// Vertical spacing is added only in front of the second and later rows, so n rows
				// add n-1 gaps.
				totalHeight += lineHeight + (firstLine ? 0 : verticalSpacing);
				firstLine = false;
				lineWidth = cw;
				lineHeight = ch;
			} else {
				lineWidth += (lineWidth > 0 ? horizontalSpacing : 0) + cw;
				lineHeight = Math.max(lineHeight, ch);
			}
		}
		// Adds the row still open after the loop; with no visible children totalHeight stays 0 and
		// the height is the padding alone.
		if (lineWidth > 0) {
			usedWidth = Math.max(usedWidth, lineWidth);
			totalHeight += lineHeight + (firstLine ? 0 : verticalSpacing);
		}

		// EXACTLY uses the given width; otherwise the widest row plus padding is used, capped at
		// the given size under AT_MOST.
		int width = widthMode == MeasureSpec.EXACTLY ? widthSize
				: usedWidth + getPaddingLeft() + getPaddingRight();
		if (widthMode == MeasureSpec.AT_MOST) {
			width = Math.min(width, widthSize);
		}
		int height = totalHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxRight = r - l - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			int cw = child.getMeasuredWidth();
			int ch = child.getMeasuredHeight();
			// x already includes the trailing spacing of the previous child, so with padding 0 and
			// maxRight 100, two children of 40 leave x at 96 and a third one wraps, the same break
			// as in onMeasure.
			if (x > getPaddingLeft() && x + cw > maxRight) {
				x = getPaddingLeft();
				y += lineHeight + verticalSpacing;
				lineHeight = 0;
			}
			child.layout(x, y, x + cw, y + ch);
			x += cw + horizontalSpacing;
			lineHeight = Math.max(lineHeight, ch);
		}
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}
}
