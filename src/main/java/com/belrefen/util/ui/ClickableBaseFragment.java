/*
 * Base fragment that gives tab pages empty hooks for loading, page and tab events, and reloads
 * data on resume and when its tab is shown again if auto-load is enabled.
 */
package com.belrefen.util.ui;

import android.view.View;

import com.sylera.snail.cpa.R;

import com.belrefen.common.base.TitleBarFragment;
import com.belrefen.util.CheckThrottle;

public abstract class ClickableBaseFragment extends TitleBarFragment implements View.OnClickListener {

	private boolean autoLoad;

	public void onLoadData() {
	}

	@Override
	public void initViews() {
		super.initViews();
	}

	public void onPageShow() {

	}

	public void onPageHide() {

	}

	/** MainActivity 切回此页签时调用: 与 onResume 一样, 自动加载的页面重新加载 */
	public void onTabShown() {
		// Reloads only when the fragment has an activity and auto-load was turned on with
		// setAutoLoad.
		if (activity != null && autoLoad) {
			onLoadData();
		}
	}

	public void onTabHidden() {
	}

	public void onTabReselected() {
	}

	public final void setAutoLoad(boolean autoLoad) {
		this.autoLoad = autoLoad;
	}

	@Override
	public void onClick(View v) {
		// Neither branch does anything, so subclasses that need click handling must override this
		// method.
		switch (v.getId()) {
		case R.id.gen_btn_topright:
			break;
		default:
			break;
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		if (activity != null && autoLoad) {
			// While CheckThrottle is active, the resume hands the activity to onActivityExit and
			// skips this reload.
			if (CheckThrottle.getInstance().active) {
				CheckThrottle.getInstance().onActivityExit(activity);
			} else {
				onLoadData();
			}
		}
	}

}
