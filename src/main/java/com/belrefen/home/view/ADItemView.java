/*
 * One banner page for an ad: onBind loads the ad's picture into the image, showing a default
 * drawable while loading and on failure, and tapping the image reports UI event 1000 with the
 * bound AdInfo to the listener.
 */
package com.belrefen.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.belrefen.home.entity.AdInfo;
import com.belrefen.util.ui.view.BaseRelativeItemView;
import com.sylera.snail.cpa.R;

public class ADItemView extends BaseRelativeItemView implements View.OnClickListener {
	private AdInfo adData;
	private ImageView imageView;

	public ADItemView(Context context) {
		super(context);
	}

	public ADItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ADItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void onInitViews() {
		imageView = (ImageView) findViewById(R.id.home_item_ad_img);
		imageView.setOnClickListener(this);
	}

	@Override
	public void onBind(Object data) {
		adData = (AdInfo) data;
		Glide.with(context).load(adData.getPicUrl()).placeholder(R.drawable.home_bg_ad_img_default)
				.error(R.drawable.home_bg_ad_img_default).into(imageView);
	}

	@Override
	public void onRelease() {
		// After release, a tap reports null as the ad data.
		adData = null;

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.home_item_ad_img && uiEventListener != null) {
			uiEventListener.onUiEvent((short) 1000, adData);
		}
	}

}
