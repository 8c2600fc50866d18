package com.belrefen.util.ui.zoom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.belrefen.util.ui.listener.UiEventListener;

/**
 * 可缩放的图片：双指缩放、双击放大/还原、放大后拖动，单击通知监听者
 */
public class PhotoView extends ImageView {

	public static final short EVENT_TAP = 1;

	private static final float MAX_SCALE = 4.0F;

	private UiEventListener listener;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	private float scale = 1.0F;
	private float lastX, lastY;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						setZoom(scale * detector.getScaleFactor());
						return true;
					}
				});
		gestureDetector = new GestureDetector(context,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onDown(MotionEvent e) {
						return true;
					}

					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						if (listener != null) {
							listener.onUiEvent(EVENT_TAP, PhotoView.this);
						}
						return true;
					}

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						// Double tap toggles: any zoom above 1 goes back to 1, otherwise it goes
						// to 2.
						setZoom(scale > 1.0F ? 1.0F : 2.0F);
						return true;
					}

				});
	}

	public void setUIEventListener(UiEventListener listener) {
		this.listener = listener;
	}

	private void setZoom(float newScale) {
		// The scale is kept within 1..MAX_SCALE, so a pinch to 5.0 gives 4.0.
		scale = Math.max(1.0F, Math.min(MAX_SCALE, newScale));
		setScaleX(scale);
		setScaleY(scale);
		// Moving by zero pulls the translation back inside the new, possibly smaller, bounds after
		// zooming out.
		moveBy(0, 0);
	}

	// 拖动，限制在图片放大后的范围内
	private void moveBy(float dx, float dy) {
		// The scale is about the view's centre, so each side overhangs by size*(scale-1)/2. At
		// width 400 and scale 2, panning is limited to ±200; at scale 1 it is 0.
		float maxX = getWidth() * (scale - 1.0F) / 2;
		float maxY = getHeight() * (scale - 1.0F) / 2;
		setTranslationX(Math.max(-maxX, Math.min(maxX, getTranslationX() + dx)));
		setTranslationY(Math.max(-maxY, Math.min(maxY, getTranslationY() + dy)));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// 拖动用屏幕坐标（视图本身在平移缩放）
		float x = event.getRawX(), y = event.getRawY();
		// Only one-finger moves pan, so a pinch does not also drag the image.
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE
				&& event.getPointerCount() == 1 && scale > 1.0F) {
			moveBy(x - lastX, y - lastY);
		}
		// Updated on every event, including DOWN, so the first move is measured from the
		// touch-down point.
		lastX = x;
		lastY = y;
		// 放大或多指时不让 ViewPager 翻页
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(
					scale > 1.0F || event.getPointerCount() > 1);
		}
		// Consumes every event so the detectors get the whole gesture.
		return true;
	}
}
