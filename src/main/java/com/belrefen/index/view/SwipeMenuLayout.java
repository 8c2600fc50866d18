/*
 * Lays out a row whose child at index 0 fills the row's width while every later visible child sits
 * to its right, and reveals those children by scrolling this group's own content sideways.
 * onMeasure adds up their widths in menuWidth, which bounds every drag and sets the open/close
 * threshold. onInterceptTouchEvent decides whether a gesture is a horizontal drag, onTouchEvent
 * moves the content with the finger, and on release the Scroller animates to fully open or closed,
 * frame by frame through computeScroll. Turning swipe off snaps the row shut and hands touches
 * back to the default handling.
 */
package com.belrefen.index.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 侧滑菜单行: 第一个子 View 为内容 (占满宽度), 其余子 View 为菜单, 排在内容右侧;
 * 向左滑动露出菜单, 松手时按滑过的距离展开或收起
 */
public class SwipeMenuLayout extends ViewGroup {

    private boolean swipeEnable = true;
    /**
     * Sum of the measured widths of the visible children after index 0, rebuilt on every measure
     * pass; drags are clamped to the range 0 to this value.
     */
    private int menuWidth;
    /**
     * downX and downY are where the gesture started, used for the slop test; lastX is the previous
     * MOVE position, so each MOVE scrolls only by the newest delta.
     */
    private float downX, lastX, downY;
    private boolean dragging;
    private final int touchSlop;
    private final Scroller scroller;

    public SwipeMenuLayout(Context context) {
        this(context, null);
    }

    public SwipeMenuLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeMenuLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scroller = new Scroller(context);
    }

    /**
     * A running animation is stopped first, because otherwise computeScroll would keep moving the
     * content after the jump back to 0.
     */
    public void setSwipeEnable(boolean swipeEnable) {
        this.swipeEnable = swipeEnable;
        if (!swipeEnable) {
            scroller.abortAnimation();
            scrollTo(0, 0);
        }
    }

    public boolean isSwipeEnable() {
        return swipeEnable;
    }

    /** 收起菜单 */
    public void closeMenu() {
        smoothScrollTo(0);
    }

    private void smoothScrollTo(int x) {
        // Animates from the current offset by the difference over 250 ms: closing from scrollX 120
        // passes a delta of -120. invalidate() starts the redraw that leads to computeScroll.
        scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, 250);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset stays true while the animation runs; each frame applies the current
        // x and invalidates again to request the next frame, so the loop stops once the scroller
        // finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The row takes the full width of the parent's spec whatever its mode, and its height is
        // the measured height of the child at index 0.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        menuWidth = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = child.getLayoutParams();
            int childWidthSpec;
            // Index 0 is forced to exactly the row width. A later child with a positive layout
            // width gets exactly that width; any other width value, such as wrap_content or
            // match_parent, is measured up to the row width.
            if (i == 0) {
                childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            } else if (lp.width > 0) {
                childWidthSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
            } else {
                childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
            }
            // Later children are measured exactly as tall as the child at index 0 so they fill the
            // row, which relies on that child being measured first; if it is GONE, height stays 0
            // and they are measured UNSPECIFIED.
            int childHeightSpec = i == 0
                    ? getChildMeasureSpec(heightMeasureSpec, 0, lp.height)
                    : MeasureSpec.makeMeasureSpec(height, height > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED);
            child.measure(childWidthSpec, childHeightSpec);
            if (i == 0) {
                height = child.getMeasuredHeight();
            } else {
                menuWidth += child.getMeasuredWidth();
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Places children left to right from x 0, so the later children start beyond the right
        // edge and appear only as scrollX grows. For example, a 360 px row with two 80 px children
        // puts them at 360 to 440 and 440 to 520, and menuWidth is 160.
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnable) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getAction()) {
            // DOWN is recorded but not intercepted, so child views still get it and can handle
            // taps; the gesture is taken over only when a MOVE qualifies as a drag.
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                // A move becomes a drag once the horizontal travel from the down point is larger
                // than both the touch slop and the vertical travel. Returning true takes the rest
                // of the gesture from the children, and the parent is told not to intercept, so it
                // does not claim the gesture as a scroll of its own.
                if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnable) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true on DOWN keeps the rest of the gesture coming here when no child
                // consumed it.
                downX = lastX = ev.getX();
                return true;
            case MotionEvent.ACTION_MOVE: {
                // A finger moving left makes lastX minus x positive, which raises scrollX and
                // reveals the hidden children; the result is clamped to 0 through menuWidth.
                // Example: scrollX 50, lastX 200 and x 170 give 80.
                int x = getScrollX() + (int) (lastX - ev.getX());
                lastX = ev.getX();
                scrollTo(Math.max(0, Math.min(menuWidth, x)), 0);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // The row settles open once it is past half of menuWidth: with menuWidth 160, a
                // release at scrollX 81 opens to 160 and one at 80 closes to 0. CANCEL settles the
                // same way.
                smoothScrollTo(getScrollX() > menuWidth / 2 ? menuWidth : 0);
                return true;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }
}
