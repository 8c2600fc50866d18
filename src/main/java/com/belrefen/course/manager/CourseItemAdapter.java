/*
 * Binds CourseInfo items to HomeItemView rows in a recycler list and reports row taps as UI event
 * 702 carrying the tapped item.
 */
package com.belrefen.course.manager;

import android.view.View;

import com.belrefen.common.adapter.ItemViewHolder;
import com.belrefen.common.adapter.SimpleRecyclerAdapter;
import com.belrefen.home.entity.CourseInfo;
import com.belrefen.home.view.HomeItemView;
import com.belrefen.util.ui.listener.UiEventListener;
import com.sylera.snail.cpa.R;

import java.util.List;

public class CourseItemAdapter extends SimpleRecyclerAdapter<CourseInfo> {

    private UiEventListener listener;
    public CourseItemAdapter(List<CourseInfo> list) {
        super(list);
    }

    /**
     * Each bind gives the row its item and its index from indexOf, so duplicate items all get the
     * first copy's index. The click handler reads listener at tap time, so setListener may come
     * after binding.
     */
    @Override
    protected void bindData(ItemViewHolder itemHolder, final Object item) {
        ((HomeItemView)itemHolder.itemView).bindData(item, items.indexOf(item));
        itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener!=null){
                    listener.onUiEvent((short) 702, item);
                }
            }
        });

    }

    public void setListener(UiEventListener listener) {
        this.listener = listener;
    }

    @Override
    protected int getLayoutId(int viewType) {
        return R.layout.home_item_list;
    }
}
