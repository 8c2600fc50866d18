/*
 * Hosts one dialog-styled fragment chosen by a short type code stored under the intent extra
 * "KEY". Codes 4, 18 to 21 and 24 each return a new fragment; any other code returns null.
 */
package com.sylera.snail.cpa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.belrefen.common.base.SingleFragmentActivity;
import com.belrefen.coupon.fragment.FriendCodeFragment;
import com.belrefen.course.fragment.ShareFragment;
import com.belrefen.course.fragment.WeixinCodeFragment;
import com.belrefen.home.fragment.UpdateVersionFragment;
import com.belrefen.index.fragment.FloatAdFragment;
import com.belrefen.order.page.OrderHintFragment;

/**
 * 半透明对话框样式的页面：浮窗广告、版本更新、微信号、分享、订单提示、好友码
 */
public class CustomDialogActivity extends SingleFragmentActivity {

	public static final void launch(Activity activity, short type) {
		launchWithIntent(activity, new Intent(), type);
	}

	public static final void launchWithIntent(Context activity, Intent intent,
			short type) {
		// The context must be an Activity, otherwise the cast throws ClassCastException; extras on
		// the passed intent are kept.
		Activity act = (Activity) activity;
		intent.putExtra("KEY", type);
		intent.setClass(act, CustomDialogActivity.class);
		act.startActivity(intent);
	}

	@Override
	protected Fragment createFragment(short type) {
		switch (type) {
		case 4:
			return new FloatAdFragment();
		case 18:
			return new UpdateVersionFragment();
		case 19:
			return new WeixinCodeFragment();
		case 20:
			return new ShareFragment();
		case 21:
			return new OrderHintFragment();
		case 24:
			return new FriendCodeFragment();
		default:
		}
		return null;
	}
}
