/*
 * Pull-to-refresh header for the smartrefresh layout that builds its own image and caption in
 * code. The refresh layout drives it: state changes swap the caption and toggle the image,
 * onStartAnimator plays a GIF through Glide, and onFinish clears the image and shows a success or
 * failure caption. With the FixedBehind spinner style, the header's background is lent to the
 * content layout on release and restored once the state returns to None. Caption texts are static,
 * so changing one affects every instance.
 */
package com.belrefen.util.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.scwang.smartrefresh.layout.R;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;
import com.scwang.smartrefresh.layout.util.DensityUtil;

public class GifRefreshHeader extends RelativeLayout implements RefreshHeader {

	/**
	 * These captions are static, so setting one changes the text for every header.
	 */
	public static String finishText = "刷新完成";
	public static String failText = "刷新失败";

	@Override
	public void onPullingDown(float percent, int offset, int headerHeight, int extendHeight) {

	}

	@Override
	public void onReleasing(float percent, int offset, int headerHeight, int extendHeight) {

	}


	/**
	 * Holds the background-restoring action from applyBackgroundBehind. It is cleared after
	 * running, so it runs at most once per refresh.
	 */
	private Runnable finishAction;
	public static String pullDownText = "下拉可以刷新";
	public static String refreshingText = "正在刷新";
	public static String releaseText = "释放立即刷新";
	private String lastUpdateTimeKey = "LAST_UPDATE_TIME";
	private TextView titleView;
	private SpinnerStyle spinnerStyle = SpinnerStyle.Translate;

	private ImageView loadingImage;

	public GifRefreshHeader(Context context) {
		super(context);
		initViews(context, null, 0);
	}

	private void runFinishAction(){
		if (finishAction != null) {
			finishAction.run();
			finishAction = null;
		}
	}

	/**
	 * The caption is placed below the image by the image's id, so the image needs its id before
	 * the title's rules are added.
	 */
	private void initViews(Context context, AttributeSet attrs, int defStyleAttr) {
		DensityUtil densityUtil = new DensityUtil();
		setMinimumHeight(densityUtil.dip2px(64));

		LayoutParams lpLoadingImage;
		loadingImage = new ImageView(context);
		loadingImage.setId(android.R.id.widget_frame);
		loadingImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		lpLoadingImage = new LayoutParams(densityUtil.dip2px(50), densityUtil.dip2px(50));
		lpLoadingImage.addRule(CENTER_HORIZONTAL);
		addView(loadingImage, lpLoadingImage);

		// #Title 标题
		LayoutParams lpTitle;
		titleView = new TextView(context);
		titleView.setText(pullDownText);
		titleView.setTextColor(0xff666666);
		titleView.setTextSize(12);
		lpTitle = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpTitle.bottomMargin = densityUtil.dip2px(5);
		lpTitle.addRule(CENTER_HORIZONTAL);
		lpTitle.addRule(BELOW, loadingImage.getId());
		addView(titleView, lpTitle);

		// #初始化
		if (isInEditMode()) {
			titleView.setText(refreshingText);
		} else {
			loadingImage.setVisibility(View.INVISIBLE);
		}

		// attribute indices: 1 spinner style, 2 primary color, 0 accent color
		final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ClassicsHeader);
		// Only the context constructor calls this, with null attrs, so the values come from the
		// theme or the given defaults. Zero colors count as unset and leave the current colors.
		spinnerStyle = SpinnerStyle.values()[ta.getInt(1, this.spinnerStyle.ordinal())];
		int primaryColor = ta.getColor(2, 0);
		int accentColor = ta.getColor(0, 0);
		if (primaryColor != 0) {
			if (accentColor != 0) {
				setPrimaryColors(primaryColor, accentColor);
			} else {
				setPrimaryColors(primaryColor);
			}
		} else if (accentColor != 0) {
			setPrimaryColors(0, accentColor);
		}

		ta.recycle();

	}

	private void applyBackgroundBehind(final RefreshLayout layout) {
		// The null check keeps a repeated release from replacing the saved content background with
		// the header's own one.
		if (finishAction == null && spinnerStyle == SpinnerStyle.FixedBehind) {
			finishAction = new Runnable() {
				// The content's background is captured when the runnable is created, before the
				// next line replaces it with the header's background.
				Drawable contentBackground = layout.getLayout().getBackground();
				@Override
				public void run() {
					layout.getLayout().setBackgroundDrawable(contentBackground);
				}
			};
			layout.getLayout().setBackgroundDrawable(getBackground());
		}
	}

	public GifRefreshHeader setSpinnerStyle(SpinnerStyle style) {
		this.spinnerStyle = style;
		return this;
	}

	@Override
	public SpinnerStyle getSpinnerStyle() {
		return spinnerStyle;
	}

	@Override
	public void onStateChanged(RefreshLayout layout, RefreshState oldState, RefreshState newState) {
		switch (newState) {
			// There is no break here, so None also runs the PullDownToRefresh case, resetting the
			// caption and hiding the image after restoring the background.
			case None:
				runFinishAction();
			case PullDownToRefresh:
				titleView.setText(pullDownText);
				loadingImage.setVisibility(INVISIBLE);
				break;
			case ReleaseToRefresh:
				titleView.setText(releaseText);
				applyBackgroundBehind(layout);
				break;
			case Refreshing:
				titleView.setText(refreshingText);
				loadingImage.setVisibility(VISIBLE);
				break;
			default:break;
		}
	}


	// RefreshHeader -----------------------------------------------------------------------------------------

	@Override
	public void onInitialized(RefreshKernel kernel, int height, int extendHeight) {

	}

	@Override
	public void onStartAnimator(RefreshLayout layout, int height, int extendHeight) {
		// The GIF loads into the same image view that onFinish later resets to a transparent
		// drawable.
		Glide.with(getContext()).load(Integer.valueOf(com.sylera.snail.cpa.R.drawable.loading_gif)).asGif().into(loadingImage);
	}

	@Override
	public int onFinish(RefreshLayout layout, boolean success) {
		loadingImage.setImageResource(com.sylera.snail.cpa.R.drawable.gen_transparent);
		loadingImage.setVisibility(View.INVISIBLE);
		if (success) {
			titleView.setText(finishText);
		} else {
			titleView.setText(failText);
		}
		// Under the smartrefresh RefreshHeader contract, this value is the delay in milliseconds
		// that the finish caption stays before the header retracts.
		return 500;
	}

	@Override
	public View getView() {
		return this;
	}

	/**
	 * With two or more colors, the first sets the background and the second the caption. With one
	 * color, the caption becomes grey on pure white and white otherwise, so
	 * setPrimaryColors(0xffffffff) gives 0xff666666 text. A BitmapDrawable background is never
	 * replaced.
	 */
	@Override
	public void setPrimaryColors(int... colors) {
		if (colors.length > 1) {
			if (!(getBackground() instanceof BitmapDrawable)) {
				setBackgroundColor(colors[0]);
			}
			titleView.setTextColor(colors[1]);
		} else if (colors.length > 0) {
			if (!(getBackground() instanceof BitmapDrawable)) {
				setBackgroundColor(colors[0]);
			}
			if (colors[0] == 0xffffffff) {
				titleView.setTextColor(0xff666666);
			} else {
				titleView.setTextColor(0xffffffff);
			}
		}
	}
}
