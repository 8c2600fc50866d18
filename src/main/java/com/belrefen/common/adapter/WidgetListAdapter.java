/*
 * Single-layout ListView adapter for rows whose root is a BaseRelativeItemView. Each row receives
 * the event listener, its item and its position, but not the last index.
 */
package com.belrefen.common.adapter;

import android.view.View;

import com.belrefen.util.ui.listener.UiEventListener;
import com.belrefen.util.ui.view.BaseRelativeItemView;

import java.util.List;

public class WidgetListAdapter<E> extends BaseListAdapter<E> {

    private int layoutId;
    private UiEventListener uiEventListener;

    public WidgetListAdapter(List<E> items, int layoutId) {
        super(items);
        this.layoutId = layoutId;
    }

    @Override
    protected int getLayoutId(int position) {
        return layoutId;
    }

    @Override
    protected void bindView(View itemView, int position) {
        // The layout's root must be a BaseRelativeItemView, or this cast throws.
        BaseRelativeItemView view = (BaseRelativeItemView) itemView;
        view.setUIEventListener(uiEventListener);
        view.bindData(items.get(position), position);
    }

    public void setUiEventListener(UiEventListener uiEventListener) {
        this.uiEventListener = uiEventListener;
    }
}
