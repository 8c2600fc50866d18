/*
 * Hosts a single order fragment picked by a short type: 1 opens payment, 3 opens my orders, and 7
 * opens payment succeeded. launch forwards to launchWithIntent, which stores the type under "KEY"
 * and starts this activity. The context passed in must be an Activity.
 */
package com.sylera.snail.cpa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.belrefen.common.base.SingleFragmentActivity;
import com.belrefen.common.base.TitleBarFragment;
import com.belrefen.order.page.MyOrderFragment;
import com.belrefen.order.page.PaymentFragment;
import com.belrefen.order.page.PaymentSucceedFragment;

public class OrderActivity extends SingleFragmentActivity {

	public static final void launch(Activity activity, short type) {
		OrderActivity.launchWithIntent(activity, new Intent(), type);
	}

	public static final void launchWithIntent(Context activity, Intent intent,
											  short type) {
		Activity act = (Activity) activity;
		intent.putExtra("KEY", type);
		intent.setClass(act, OrderActivity.class);
		act.startActivity(intent);
	}

	@Override
	protected Fragment createFragment(short type) {
		TitleBarFragment f = null;
		switch (type) {
			case 1:
				f = new PaymentFragment();
				break;
			case 3:
				f = new MyOrderFragment();
				break;
			case 7:
				f = new PaymentSucceedFragment();
				break;
			default:
		}
		// Stays null for any type not listed, such as 2 or 4 through 6.
		return f;
	}
}
