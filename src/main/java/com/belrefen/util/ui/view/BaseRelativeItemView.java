/*
 * Works as the RelativeLayout counterpart of the adapter row base. bindData stores the position,
 * calls onInitViews on the first bind only, and then calls onBind each time. Detaching from the
 * window clears the stored context and then calls onRelease. Subclasses can use the context and an
 * optional UiEventListener.
 */
package com.belrefen.util.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.belrefen.util.ui.listener.UiEventListener;

/**
 * 可以直接设为adapter 返回的View
 */
abstract public class BaseRelativeItemView extends RelativeLayout {
    protected Context context;
    protected boolean initialized = false;
    protected UiEventListener uiEventListener;
    protected int position;

    public BaseRelativeItemView(Context context) {
        super(context);
        setContext(context);
    }

    public BaseRelativeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContext(context);
    }

    public BaseRelativeItemView(Context context, AttributeSet attrs, int defStyleAttr) {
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
        // initialized is never reset, so after a detach and rebind onInitViews is not run again.
        if (!initialized) {
            initialized = true;
            onInitViews();
        }
        onBind(item);
    }

    abstract protected void onRelease();

    public int getPosition() {
        return position;
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The context is cleared before onRelease runs, so onRelease and anything after it see
        // context as null.
        context = null;
        onRelease();
    }

    public void setUIEventListener(UiEventListener listener) {
        this.uiEventListener = listener;
    }

}
