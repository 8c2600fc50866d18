/*
 * Menu row that shows a coupon's name with a gift icon on its left, bound from a CouponDetail; any
 * other data is ignored.
 */
package com.belrefen.home.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.TextView;

import com.belrefen.coupon.model.CouponDetail;
import com.belrefen.util.ui.view.BaseItemView;
import com.sylera.snail.cpa.R;

public class MineMenuItemView extends BaseItemView {

	private TextView nameView;

	public MineMenuItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	@Override
	protected void onInitViews() {
		nameView = (TextView) findViewById(R.id.mine_tv_name);
	}
	
	@Override
	protected void onRelease() {
		
	}

	@Override
	protected void onBind(Object data) {
		if(null == data || !(data instanceof CouponDetail)){
			return;
		}
		CouponDetail coupon = (CouponDetail)data;
		Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.mine_present);
		// setCompoundDrawables draws only within the drawable's bounds, so they are set first,
		// here to the drawable's minimum size.
		icon.setBounds(0, 0,icon.getMinimumWidth(), icon.getMinimumHeight());
		nameView.setCompoundDrawables(icon, null, null, null);//params left top right bottom
		nameView.setText(coupon.getName());
		// The card background is set on every bind, not once in onInitViews.
		findViewById(R.id.mine_rl_content).setBackgroundResource(R.drawable.card_background);

	}
	
}
