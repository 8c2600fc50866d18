package com.belrefen.index.fragment;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.belrefen.ad.AdInfo;
import com.belrefen.common.base.BaseFragment;
import com.belrefen.common.util.AnalyticsUtil;
import com.belrefen.common.util.RoundCornerTransform;
import com.belrefen.common.util.StringUtil;
import com.sylera.snail.cpa.R;
import com.sylera.snail.cpa.WebViewActivity;

/**
 * Shows the ad held in the static adInfo, or finishes the activity if there is none. The picture
 * is loaded with rounded corners. The panel drops from the top to the vertical centre with a
 * one-second bounce, driven by its top margin. Tapping the image logs an analytics event and opens
 * the ad's url with share data. Tapping the surrounding container or the close button just
 * finishes the activity. release clears adInfo.
 */
public class FloatAdFragment extends BaseFragment implements
		ValueAnimator.AnimatorUpdateListener, View.OnClickListener {
	/**
	 * The caller sets this before the fragment starts. It is read in initViews and onClick.
	 */
	public static AdInfo adInfo;
	private View containerView, layoutView;
	private ImageView adImage;

	@Override
	public void initViews() {
		if (adInfo == null) {
			finishActivity();
			return;
		}
		containerView = rootView.findViewById(R.id.ad_container);
		containerView.setOnClickListener(this);
		layoutView = rootView.findViewById(R.id.ad_layout);
		adImage = (ImageView) rootView.findViewById(R.id.ad_img);
		adImage.setOnClickListener(this);
		rootView.findViewById(R.id.ad_close).setOnClickListener(this);
		Glide.with(this).load(adInfo.getPic())
				.transform(new RoundCornerTransform(activity, 20))
				.into(adImage);

		// 广告从顶部弹跳落到屏幕中间
		final int h = (StringUtil.getScreenSize(activity).y - StringUtil.dipToPx(activity, 396.0F)) / 2;
		// h is the top margin that centres a 396dp panel: (screen height - 396dp) / 2. For
		// example, a 1920px screen at density 3 gives (1920 - 1188) / 2 = 366.
		ValueAnimator valueAnimator = ValueAnimator.ofInt(0, h);
		valueAnimator.setInterpolator(new BounceInterpolator());
		valueAnimator.addUpdateListener(this);
		valueAnimator.setDuration(1000);
		valueAnimator.setTarget(layoutView);
		valueAnimator.start();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.home_fm_float_ad;
	}

	@Override
	public void release() {
		adInfo = null;
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		// The panel's parent must be a FrameLayout, because its params are cast to
		// FrameLayout.LayoutParams. Writing them back triggers a new layout with the updated
		// margin.
		final int animatedValue = (int) animation.getAnimatedValue();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutView
				.getLayoutParams();
		params.topMargin = animatedValue;
		layoutView.setLayoutParams(params);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ad_container:
		// The container sits around the image. A tap on the image is handled by the image's own
		// listener and does not reach the container.
		case R.id.ad_close:
			finishActivity();
			break;

		case R.id.ad_img:
			// adInfo is read here before finishActivity, while it is still set.
			AnalyticsUtil.recordSimpleEvent(activity, "openFloatAd");
			WebViewActivity.startWithShare(adInfo.getUrl(),
					adInfo.getTitle(), activity, adInfo.getPic(), adInfo.getShareContent());
			finishActivity();
			break;

		default:
			break;
		}
	}
}
