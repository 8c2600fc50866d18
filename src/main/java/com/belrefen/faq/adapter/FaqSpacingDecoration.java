/*
 * Adds vertical space to list rows: when the adapter's first row has view type 1, each child is
 * pushed down by a quarter of the screen size's y value, and the last row gets bottom space scaled
 * by AppInfo.density.
 */
package com.belrefen.faq.adapter;

import android.graphics.Point;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.belrefen.common.util.AppInfo;
import com.belrefen.common.util.StringUtil;

/**
 * 间距
 */
public class FaqSpacingDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.Adapter adapter = parent.getAdapter();
        int firstViewType = adapter.getItemViewType(0);
        // Type 1 is the empty-placeholder type of FaqListAdapter; with a y of 1920 the top offset
        // is 480 px.
        if(firstViewType == 1) {
            Point pt = StringUtil.getScreenSize(parent.getContext());
            outRect.top = pt.y / 4;
        }
        int position = parent.getChildAdapterPosition(view);
        int count = state.getItemCount();
        // 10 times AppInfo.density, e.g. 30 px at a density of 3.
        if (position == count - 1) {
            outRect.bottom = (int) (10 * AppInfo.density);
        }
    }
}
