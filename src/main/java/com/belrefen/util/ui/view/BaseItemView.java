/*
 * Base LinearLayout for adapter rows. Each bind records the position, and bindData with three
 * arguments also records extra. The first bind calls onInitViews, and every bind then calls onBind
 * with the item. Detaching from the window always ends in onRelease. Subclasses get the context
 * and an optional UiEventListener.
 */
package com.belrefen.util.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.belrefen.util.ui.listener.UiEventListener;

/**
 * 可以直接设为adapter 返回的View
 */
abstract public class BaseItemView extends LinearLayout {
  protected Context context;
  protected boolean initialized = false;
  protected UiEventListener uiEventListener;
  protected int position;
  /**
   * Only the three-argument bindData writes this, so it keeps its last value across two-argument
   * binds.
   */
  protected int extra;

  public BaseItemView(Context context) {
    super(context);
    setContext(context);
  }

  public BaseItemView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setContext(context);
  }

  public BaseItemView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setContext(context);
  }

  private void setContext(Context context) {
    this.context = context;
  }

  abstract protected void onInitViews();
  abstract protected void onBind(Object item);

  public final void bindData(Object item, int position) {
    this.position = position;
    // The flag is never reset, so onInitViews runs once per instance even when the row is rebound
    // or detached and attached again.
    if(!initialized) {
      initialized = true;
      onInitViews();
    }
    onBind(item);
  }
  
  public final void bindData(Object item, int position, int extra) {
    this.position = position;
    this.extra = extra;
    if(!initialized) {
      initialized = true;
      onInitViews();
    }
    onBind(item);
  }

  abstract protected void onRelease();

  public int getPosition() {
    return position;
  }
  
  /**
   * Being final, this keeps subclasses from skipping onRelease, which runs after the framework's
   * own detach work.
   */
  @Override
  protected final void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    onRelease();
  }

  public void setUIEventListener(UiEventListener listener) {
    this.uiEventListener = listener;
  }

}
