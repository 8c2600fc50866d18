/*
 * Gives only the last item a right offset of 13 times AppInfo.density, e.g. 26 px at a density of
 * 2; other items get no offset from here.
 */
package com.belrefen.faq.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.belrefen.common.util.AppInfo;

public class RightSpacingDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int count = state.getItemCount();
        if (position == count - 1) {
            outRect.right = (int) (AppInfo.density * 13);
        }
    }
}
