/*
 * Hosts one coupon-related fragment chosen by a short type code, which the launchers store under
 * the intent extra "KEY". Every fragment made here is a TitleBarFragment.
 */
package com.sylera.snail.cpa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.belrefen.common.base.SingleFragmentActivity;
import com.belrefen.common.base.TitleBarFragment;
import com.belrefen.coupon.fragment.BenefactorFragment;
import com.belrefen.coupon.fragment.CouponExchangeFragment;
import com.belrefen.coupon.fragment.CouponListFragment;
import com.belrefen.coupon.fragment.FailureCouponFragment;
import com.belrefen.coupon.fragment.InvitationFragment;

/**
 * 优惠券: 9 我的优惠券, 10 邀请有礼, 11 我的伯乐, 12 订单选择优惠券, 13 兑换优惠券
 * (extras "couponType" int, 10 为已失效; "orderId" String)
 */
public class CouponActivity extends SingleFragmentActivity {

	public static final void launch(Activity activity, short type) {
		CouponActivity.launchWithIntent(activity, new Intent(), type);
	}

	public static final void launchWithIntent(Context activity, Intent intent,
											  short type) {
		// The context must be an Activity, otherwise the cast throws ClassCastException; extras
		// already on the passed intent are kept.
		Activity act = (Activity) activity;
		intent.putExtra("KEY", type);
		intent.setClass(act, CouponActivity.class);
		act.startActivity(intent);
	}

	@Override
	protected Fragment createFragment(short type) {
		TitleBarFragment f = null;
		// Codes 9 to 13 each give a new fragment; any other code returns null.
		switch (type) {
			case 9:
				f = new FailureCouponFragment();
				break;
			case 10:
				f = new InvitationFragment();
				break;
			case 11:
				f = new BenefactorFragment();
				break;
			case 12:
				f = new CouponListFragment();
				break;
			case 13:
				f = new CouponExchangeFragment();
				break;
			default:
		}
		return f;
	}
}
