/*
 * Wraps a RecyclerView row and caches its child views by id in a SparseArray, so findViewById runs
 * once per found id for each holder. The setters return the holder so calls can be chained.
 */
package com.belrefen.common.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

/**
 * item view holder <br/>
 * 简单封装 View 中含有 id 的控件，直接使用，无需每次 findviewbyId <br/><br/>
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {

    private SparseArray<View> views = new SparseArray<>();

    public ItemViewHolder(View itemView) {
        super(itemView);
    }

    public ItemViewHolder setText(int resId, String text) {
        // The view for resId must be a TextView; otherwise the cast throws.
        TextView tv = (TextView) findView(resId);
        tv.setText(text);
        return this;
    }

    public ItemViewHolder setClickListener(int resId, View.OnClickListener listener) {
        View v = findView(resId);
        if (null != v) {
            v.setOnClickListener(listener);
        }
        return this;
    }

    public View findView(int resId) {
        View v = views.get(resId);
        if (null == v) {
            v = itemView.findViewById(resId);
            // A null result is stored as well, but it reads back as absent, so a missing id is
            // searched again on every call.
            views.put(resId, v);
        }
        return v;
    }

}
