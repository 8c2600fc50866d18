/*
 * Pager adapter base whose count is the real item count in single mode, or Integer.MAX_VALUE for
 * endless paging when items exist.
 */
package com.belrefen.home.main;

import android.support.v4.view.PagerAdapter;

public abstract class BaseAdPagerAdapter extends PagerAdapter {

	private boolean single;
	
	public abstract int getItemCount();
	
	public void setSingle(boolean single) {
		this.single = single;
	}

	@Override
	public final int getCount() {

		int count = getItemCount();
		if (!single) {
			count = count == 0 ? 0 : Integer.MAX_VALUE;
		}
		return count;
	}
	
}
