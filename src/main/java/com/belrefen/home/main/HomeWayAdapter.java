/*
 * Binds course thumbnails at about half the screen width, sizing each image from the screen and
 * loading it with Glide; a click on the row opens the course through CourseSelector.
 */
package com.belrefen.home.main;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.belrefen.common.adapter.HeaderFooterAdapter;
import com.belrefen.common.adapter.ItemViewHolder;
import com.belrefen.common.util.AppInfo;
import com.belrefen.common.util.StringUtil;
import com.belrefen.course.manager.CourseSelector;
import com.belrefen.home.entity.CourseInfo;
import com.sylera.snail.cpa.R;

import java.util.List;

public class HomeWayAdapter extends HeaderFooterAdapter<CourseInfo> {

	/**
	 * Computed on the first bind and reused for every later row.
	 */
	private int imageWidth, imageHeight;
	public HomeWayAdapter(List infos) {
		super(infos);
	}

	@Override
	protected void bindData(ItemViewHolder holder,
			final CourseInfo courseInfo) {
		
		ImageView ivThumb = (ImageView) holder.findView(R.id.home_item_in_this_way_img);
		
		if (imageWidth < 1) {
			// Half the screen width less 39 dp, at a 519:276 aspect ratio; e.g. 1080 px at density
			// 3 gives (1080 - 117) / 2 = 481, and 481 * 276 / 519 = 255 by integer division.
			imageWidth = (int) ((StringUtil.getScreenSize(ivThumb.getContext()).x - 39 * AppInfo.density) / 2);
			imageHeight = imageWidth * 276 / 519;
		}	
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)ivThumb.getLayoutParams();
		params.width = imageWidth;
		params.height = imageHeight;
		// The default ad image is both the placeholder and the error image.
		Glide.with(context).load(courseInfo.getThumb()).placeholder(R.drawable.home_bg_ad_img_default).error(R.drawable.home_bg_ad_img_default)
				.into(ivThumb);
		holder.setClickListener(R.id.home_item_in_this_way_rl, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The adapter's context must be an Activity for this cast.
				CourseSelector.getInstance().openCourse(courseInfo, (Activity)context);
			}
		});
	}

	@Override
	protected int getLayoutId(int position) {
		return R.layout.home_item_in_this_way;
	}

}
