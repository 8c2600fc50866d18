/*
 * Supplies ad pages to a pager: each page is an inflated ADItemView given the shared UI listener
 * and bound to one AdInfo. Positions are wrapped by the list size, so the very large count
 * BaseAdPagerAdapter reports outside single mode still maps onto the real items.
 */
package com.belrefen.home.main;

import android.view.View;
import android.view.ViewGroup;

import com.belrefen.home.entity.AdInfo;
import com.belrefen.home.view.ADItemView;
import com.belrefen.util.ui.listener.UiEventListener;
import com.sylera.snail.cpa.R;

import java.util.List;

public class AdPagerAdapter extends BaseAdPagerAdapter {

	private List<AdInfo> items;
	private UiEventListener	listener;
	
	public AdPagerAdapter(List<AdInfo> items) {
		this.items = items;
	}
	
	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}
	
	public void setListener(UiEventListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ADItemView view = (ADItemView) View.inflate(container.getContext(),R.layout.home_item_ad, null);
		view.setUIEventListener(listener);
		// Wraps the pager position onto the list, e.g. with 3 ads position 7 becomes 1, and
		// bindData receives this wrapped index.
		position = position % items.size();
		view.bindData(items.get(position), position);
		container.addView(view);
		return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
