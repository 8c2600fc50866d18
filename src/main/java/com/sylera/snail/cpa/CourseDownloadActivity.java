/*
 * Hosts the download list page: the launchers store a short type under the intent extra "KEY", and
 * createFragment maps only code 8 to a fragment, so any other code gives null.
 */
package com.sylera.snail.cpa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.belrefen.common.base.SingleFragmentActivity;
import com.belrefen.download.ui.MyDownloadFragment;

/**
 * 我的下载
 */
public class CourseDownloadActivity extends SingleFragmentActivity {

	public static final void launch(Activity activity, short type) {
		CourseDownloadActivity.launchWithIntent(activity, new Intent(), type);
	}

	public static final void launchWithIntent(Context activity, Intent intent,
											  short type) {
		// The context must be an Activity, otherwise the cast throws ClassCastException.
		Activity act = (Activity) activity;
		intent.putExtra("KEY", type);
		intent.setClass(act, CourseDownloadActivity.class);
		act.startActivity(intent);
	}

	@Override
	protected Fragment createFragment(short type) {
		Fragment f = null;
		switch (type) {
			case 8:
				f = new MyDownloadFragment();
				break;
			default:
		}
		return f;
	}
}
