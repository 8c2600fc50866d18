/*
 * Lists subjects as selectable rows, marking each row selected from its Subject and forwarding row
 * clicks to the adapter's item click listener.
 */
package com.belrefen.home.main;

import android.view.View;

import com.belrefen.account.Subject;
import com.belrefen.common.adapter.HeaderFooterAdapter;
import com.belrefen.common.adapter.ItemViewHolder;
import com.sylera.snail.cpa.R;

import java.util.List;

public class SubjectAdapter extends HeaderFooterAdapter<Subject>{

	public SubjectAdapter(List items) {
		super(items);
	}

	@Override
	protected void bindData(final ItemViewHolder holder, Subject item) {
		
		holder.findView(R.id.select_subject_ll).setSelected(item.isSelected());
		holder.setText(R.id.select_subject_name, item.getName());
		holder.setClickListener(R.id.select_subject_ll, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Nothing happens without a listener; the holder position is read at click time,
				// not at bind time.
				if(getOnItemClickListener() != null){
					getOnItemClickListener().onItemClick(SubjectAdapter.this, v, holder.getPosition());
				}
			}
		});
	}

	@Override
	protected int getLayoutId(int position) {
		return R.layout.select_subject_item;
	}

}
