/*
 * Implements an EditText with a clear icon in the right compound-drawable slot. The icon shows
 * only while the field is focused, enabled and not empty. A release inside the icon's area empties
 * the text. Each text change is passed to an optional ViewEventListener as EVENT_CONTENTCHG or
 * EVENT_EMPTY. clearIconWidth is nonzero only while the icon is shown, and it also acts as the
 * switch for the touch hit test.
 */
package com.belrefen.util.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.belrefen.common.R;
import com.belrefen.util.ui.listener.ViewEventListener;

/**
 *  带清除按钮的editText
 */
public class ErasableEditText extends EditText implements TextWatcher {
	private static final int DEFAULT_ICON_RES = R.drawable.gen_icon_eraser;
	private int iconResId = DEFAULT_ICON_RES;
	private Drawable clearIcon;
	private int clearIconWidth;
	private ViewEventListener eventListener;

	public ErasableEditText(Context context) {
		super(context);
		addTextChangedListener(this);

		refreshIcon();
	} 

	public ErasableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		addTextChangedListener(this);

		refreshIcon();
	}

	/**
	 * A right drawable that is already set wins over the resource. Bounds are set to the intrinsic
	 * size because setCompoundDrawables uses the drawable's existing bounds. With a resource id of
	 * 0, an existing icon gets empty bounds, so its width stays 0 even when shown.
	 */
	private final void refreshIcon() {
		if (iconResId != 0) {
			clearIcon = getCompoundDrawables()[2];
			if (clearIcon == null)
				clearIcon = getResources().getDrawable(iconResId);
			clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
		} else if(clearIcon != null)
			clearIcon.setBounds(0, 0, 0, 0);

		setClearIconVisible(false);
	}

	private final void setClearIconVisible(boolean visible) {
		if (clearIcon != null) {
			// Only the right slot is replaced, and the other three drawables are passed back as
			// they were.
			Drawable[] drawables = getCompoundDrawables();
			if (visible) {
				drawables[2] = clearIcon;
				clearIconWidth = clearIcon.getBounds().width();
			} else {
				drawables[2] = null;
				clearIconWidth = 0;
			}
			setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
		} else
			clearIconWidth = 0;
	}

	@Override
	public final void afterTextChanged(Editable text) {
	}

	@Override
	public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
	}

	@Override
	protected final void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// Gaining focus shows the icon only when there is text and the field is enabled, and
		// losing focus always hides it.
		if (focused)
			setClearIconVisible((getText().length() > 0) && isEnabled());
		else
			setClearIconVisible(false);
	}

	@Override
	public final void onTextChanged(CharSequence text, int start, int before, int count) {
		// This also runs for text set from code, such as the clear on touch, which hides the icon
		// and reports EVENT_EMPTY.
		setClearIconVisible((text.length() > 0) && hasFocus() && isEnabled());
		if (this.eventListener != null)
			if (text.length() > 0)
				this.eventListener.onViewEvent(this, ViewEventListener.EVENT_CONTENTCHG);
			else
				this.eventListener.onViewEvent(this, ViewEventListener.EVENT_EMPTY);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		if (isFocused() && isEnabled() && (clearIconWidth > 0)) {
			int x = (int) event.getX();
			int pr = getPaddingRight();
			// The hit zone runs from the icon's left edge to halfway into the right padding. For
			// example, width 300, icon 40 and padding 10 give 250 < x < 295.
			if ((x > getWidth() - clearIconWidth - pr) && (x < getWidth() - (pr >> 1))) {
				if (event.getAction() == MotionEvent.ACTION_UP)
					setText("");
				// Every action inside the zone is consumed, so DOWN and MOVE never reach the
				// EditText, and only UP clears the text.
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	public final void setEventListener(ViewEventListener l) {
		this.eventListener = l;
	}

	public final void setResID(int resId) {
		iconResId = resId;
		refreshIcon();
	}

}
