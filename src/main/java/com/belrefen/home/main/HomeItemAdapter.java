/*
 * Binds home course rows: each row is a HomeItemView fed its item and data index, and a click on a
 * CourseInfo row opens that course through CourseSelector.
 */
package com.belrefen.home.main;

import android.app.Activity;
import android.view.View;

import com.belrefen.common.adapter.HeaderFooterAdapter;
import com.belrefen.common.adapter.ItemViewHolder;
import com.belrefen.course.manager.CourseSelector;
import com.belrefen.home.entity.CourseInfo;
import com.belrefen.home.view.HomeItemView;
import com.sylera.snail.cpa.R;

import java.util.List;

public class HomeItemAdapter extends HeaderFooterAdapter {

	public HomeItemAdapter(List items) {
		super(items);
	}

	@Override
	protected void bindData(final ItemViewHolder holder, final Object item) {
		
		final HomeItemView itemView = (HomeItemView) holder.itemView;
		// Subtracts the header rows so the index counts data items only, e.g. with one header the
		// holder at position 3 gets index 2.
		itemView.bindData(item, holder.getPosition() - getHeaderCount());
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(item != null && item instanceof CourseInfo){
					// The row's context must be an Activity, since openCourse is given it.
					Activity context = (Activity)itemView.getContext();
					CourseInfo course = (CourseInfo)item;
					CourseSelector.getInstance().openCourse(course, context);
				}
			}
		});
		
	}

	@Override
	protected int getLayoutId(int position) {
		return R.layout.home_item_list;
	}

}
