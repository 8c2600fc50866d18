/*
 * Turns raw touch events into a click or a four-way drag, recording the result in the public
 * fields gestureState and swipeDistance after each event. A press starts in EVENT_DOWN. The first
 * move beyond the slop only fixes the axis, and later moves beyond the slop set a drag state for
 * that axis. On release, a gesture that never left the slop around the press point becomes a click
 * and calls performClick on the view. The last accepted point is the reference that the next move
 * is measured against.
 */
package com.belrefen.util.ui.listener;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

/**
 * 滑动、点击的分析
 */
public final class TouchGestureDetector implements OnTouchListener {
	/**
	 * downX/downY hold the press point, and lastX/lastY hold the last point that was accepted as a
	 * reference.
	 */
	private int downX, downY, lastX, lastY;
	private int touchSlop;
	private int swipeDirection;
	private float density;

	public int gestureState;
	public int swipeDistance;
	
	public static final int EVENT_DOWN = 0;
	public static final int EVENT_CLICK = 1;
	public static final int EVENT_DRAG_END = 2;
	public static final int EVENT_DRAG_UP = 11;
	public static final int EVENT_DRAG_DOWN = 12;
	public static final int EVENT_DRAG_LEFT = 13;
	public static final int EVENT_DRAG_RIGHT = 14;
	
	private static final int DIRECTION_NONE = 0;
	private static final int DIRECTION_HORIZONTAL = 1;
	private static final int DIRECTION_VERTICAL = 2;

	public TouchGestureDetector(View ctrl) {
		density = ctrl.getContext().getResources().getDisplayMetrics().density;
		// The slop is 4 dp in pixels. For example, at density 2.0 it is 8 px.
		touchSlop = (int) (4 * density);
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = (int) event.getX();
			downY = (int) event.getY();
			gestureState = EVENT_DOWN;
			swipeDirection = DIRECTION_NONE;
			swipeDistance = 0;
			break;
		case MotionEvent.ACTION_UP:
			// A press whose last reference point stayed within the slop of the press point is a
			// click. If it moved out but no drag state was set, gestureState is left as
			// EVENT_DOWN.
			if(gestureState == EVENT_DOWN)
				if((Math.abs(lastX - downX) <= touchSlop) && (Math.abs(lastY - downY) <= touchSlop)) {
					gestureState = EVENT_CLICK;
					v.performClick();
				} else;
			else
				gestureState = EVENT_DRAG_END;
			break;
		case MotionEvent.ACTION_MOVE:
			int newX = (int) event.getX(),	newY = (int) event.getY();
			int diffX = Math.abs(lastX - newX), diffY = Math.abs(lastY - newY);
			// Moves within the slop return early and skip the coordinate update below, so small
			// movements add up against the same reference point.
			if((diffX > touchSlop) || (diffY > touchSlop))
			{
				// 第一次超出阈值时只确定方向
				if(swipeDirection == DIRECTION_NONE){
					// A tie counts as vertical. For example, diffX = 10 and diffY = 10 fixes the
					// vertical axis.
					if(diffY >= diffX)
						swipeDirection = DIRECTION_VERTICAL;
					else
						swipeDirection = DIRECTION_HORIZONTAL;
				}else if(swipeDirection == DIRECTION_VERTICAL){
					if(newY < lastY){
						// swipeDistance is the step since the last accepted point, not the total
						// since the press.
						swipeDistance = lastY - newY;
						gestureState = EVENT_DRAG_UP;
					}else{
						swipeDistance = newY - lastY;
						gestureState = EVENT_DRAG_DOWN;
					}
				}else{
					if(newX < lastX){
						swipeDistance = lastX - newX;
						gestureState = EVENT_DRAG_LEFT;
					}else{
						swipeDistance = newX - lastX;
						gestureState = EVENT_DRAG_RIGHT;
					}
				}
			} else
				return true;
			break;
		default:
			break;
		}
		// 更新坐标
		lastX = (int) event.getX();
		lastY = (int) event.getY();
		// Every event is consumed, so the view keeps getting MOVE and UP events.
		return true;
	}
}
