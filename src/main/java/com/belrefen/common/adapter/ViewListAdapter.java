/*
 * ListView adapter for a single layout whose root is a BaseItemView. Every row uses layoutId, and
 * bindView hands each row the event listener, its item, its position and the last index in the
 * list.
 */
package com.belrefen.common.adapter;

import android.view.View;

import com.belrefen.util.ui.listener.UiEventListener;
import com.belrefen.util.ui.view.BaseItemView;

import java.util.List;

public class ViewListAdapter<E> extends BaseListAdapter<E> {

    private int layoutId;
    private UiEventListener uiEventListener;

    public ViewListAdapter(List<E> items, int layoutId) {
        super(items);
        this.layoutId = layoutId;
    }

    @Override
    protected int getLayoutId(int position) {
        return layoutId;
    }

    @Override
    protected void bindView(View itemView, int position) {
        // The cast throws unless the layout's root view is a BaseItemView.
        BaseItemView view = (BaseItemView) itemView;
        view.setUIEventListener(uiEventListener);
        view.bindData(items.get(position), position, items.size() - 1);
    }

    public void setUiEventListener(UiEventListener uiEventListener) {
        this.uiEventListener = uiEventListener;
    }
}
