/*
 * Draws colored divider strips between RecyclerView children and reserves space for them under
 * each item. The orientation field picks horizontal lines, vertical lines or both. onDraw
 * refreshes spanCount from the layout manager before drawing, so that in a grid the last row gets
 * no horizontal line and the last column gets no vertical line.
 */
package com.belrefen.common.adapter;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

/**
 * 列表分隔器
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private int orientation;
    private Paint paint;
    /**
     * Thickness in pixels, used for both the drawn strips and the bottom offset.
     */
    private int dividerHeight;
    /**
     * Grid span count, or -1 when the layout manager is neither a GridLayoutManager nor a
     * StaggeredGridLayoutManager. It is recomputed on every onDraw.
     */
    private int spanCount;

    public DividerItemDecoration() {
        // Defaults to thickness 1, the default color and horizontal lines only.
        this(1);
    }

    public DividerItemDecoration(int dividerHeight) {
        this(dividerHeight, 0xFFFBFBFB);
    }

    public DividerItemDecoration(int dividerHeight, int dividerColor) {
        this(dividerHeight, dividerColor, 0);
    }

    public DividerItemDecoration(int dividerHeight, int dividerColor, int orientation) {
        this.dividerHeight = dividerHeight;
        this.orientation = orientation;
        this.paint = new Paint();
        this.paint.setColor(dividerColor);
    }

    private int getSpanCount(RecyclerView parent) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        int spanCount = -1;
        if (layoutManager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            spanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        }
        return spanCount;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        spanCount = getSpanCount(parent);
        // 0：横向分隔线，1：纵向分隔线，其余两者都画
        switch (orientation) {
            case 0:
                drawHorizontalDividers(c, parent);
                break;
            case 1:
                drawVerticalDividers(c, parent);
                break;
            default:
                drawHorizontalDividers(c, parent);
                drawVerticalDividers(c, parent);
                break;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Only a bottom offset is set; no side space is reserved for vertical strips.
        outRect.set(0, 0, 0, dividerHeight);
    }

    public void drawHorizontalDividers(Canvas c, RecyclerView parent) {
        int childCount = parent.getChildCount();
        // Rows are the child count divided by the span, rounded up. For example, 7 children in 3
        // columns give ceil(7 / 3.0) = 3 rows.
        int rows = (int) (Math.ceil(childCount / (float) (spanCount)));
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();
            final int left = child.getLeft() - params.leftMargin;
            final int right = child.getRight() + params.rightMargin;
            // The strip starts just below the child's bottom margin and is dividerHeight tall.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + dividerHeight;

            // Only children before the last row get a line. With 3 rows of 3, indices 0 to 5
            // qualify, since 6 = (3 - 1) * 3, so the last row has none however full it is.
            if (i < (rows - 1) * spanCount) {
                c.drawRect(left, top, right, bottom, paint);
            }
        }
    }

    public void drawVerticalDividers(Canvas c, RecyclerView parent) {
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();
            final int top = child.getTop() - params.topMargin;
            final int bottom = child.getBottom() + params.bottomMargin;
            // The strip starts just right of the child's right margin.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + dividerHeight;

            // Skips the last column. With 3 spans, indices 2, 5 and 8 have remainder 2 and draw
            // nothing.
            if (i % spanCount != spanCount - 1) {
                c.drawRect(left, top, right, bottom, paint);
            }
        }
    }


}
