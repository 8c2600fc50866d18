/*
 * Fragment that wraps its subclass layout in a shared title-bar layout and offers helpers to set
 * the title and add left and right buttons. The layout from getLayoutId is inflated into the
 * container view, and contentView and rootView point to the same outer view. The button helpers
 * pass activity and titleLayout to TitleBarViews, so they need onCreateView to have run first.
 */
package com.belrefen.common.base;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrefen.common.R;

/**
 * 可以使用标题的导航页
 * 
 */
public abstract class TitleBarFragment extends BaseFragment implements
		View.OnClickListener {

	protected RelativeLayout titleLayout;
	protected TextView titleText;
	protected View contentView; // 整个布局最外层的view

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = contentView = inflater
				.inflate(R.layout.gen_fm_title, container, false);
		titleLayout = (RelativeLayout) contentView
				.findViewById(R.id.titleLayout);
		//如果是4.4以上的系统，titlebar的高度要加上状态栏的高度
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// The title bar grows by the status-bar height and is padded down by it so its content
			// sits below the translucent status bar. For example, a 48px bar with a 24px status
			// bar becomes 72px tall with 24px of top padding. The cast requires the title layout
			// to sit in a LinearLayout.
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleLayout.getLayoutParams();
			params.height = (int)getResources().getDimension(R.dimen.gen_height_titlebar) + getStatusBarHeight();
			titleLayout.setLayoutParams(params);
			titleLayout.setPadding(0, getStatusBarHeight(), 0, 0);
		}
		// Id 0 leaves only the title bar; otherwise the layout is attached directly into
		// R.id.container.
		int layoutId = getLayoutId();
		if (layoutId != 0) {
			ViewGroup contentContainer = (ViewGroup) contentView
					.findViewById(R.id.container);
			inflater.inflate(layoutId, contentContainer, true);
		}
		return contentView;
	}

	//创建返回按钮
	protected View createBackButton() {
		// Clicks go to this fragment's onClick, which subclasses must implement.
		View view = createLeftIcon(R.drawable.back);
		view.setOnClickListener(this);
		return view;
	}

	protected View createLeftIcon(int resId) {
		return createLeftIcon(getResources().getDrawable(resId));
	}

	protected View createLeftIcon(Drawable icon) {
		return TitleBarViews.createLeftIcon(activity, titleLayout, icon);
	}

	protected View createRightIcon(int resId) {
		return createRightIcon(getResources().getDrawable(resId));
	}

	protected View createRightIcon(Drawable icon) {
		return TitleBarViews.createRightIcon(activity, titleLayout, icon);
	}

	protected View createRightText(int resId) {
		return createRightText(getString(resId));
	}

	protected View createRightText(String text) {
		return TitleBarViews.createRightText(activity, titleLayout, text);
	}

	protected final void setTitle(int resId) {
		setTitle(getString(resId));
	}

	/**
	 * @param title
	 *            设置标题
	 */
	protected final void setTitle(String title) {
		titleText = (TextView) titleLayout.findViewById(R.id.titleText);
		titleText.setText(title);
	}

}
