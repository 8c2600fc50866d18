/*
 * Hosts one account-related fragment chosen by a short type code. launch and launchWithIntent put
 * the code under the intent extra "KEY" and start this activity, and createFragment maps such a
 * code to a new fragment: login, password, profile and mobile-number pages, system messages, the
 * agreement page or the binding page.
 */
package com.sylera.snail.cpa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.belrefen.account.ui.AccountBindFragment;
import com.belrefen.account.ui.AgreementFragment;
import com.belrefen.account.ui.ForgetPasswordFragment;
import com.belrefen.account.ui.LoginFragment;
import com.belrefen.account.ui.MobileUpdateConfirmFragment;
import com.belrefen.account.ui.MobileUpdateFragment;
import com.belrefen.account.ui.ProfileFragment;
import com.belrefen.account.ui.SetPasswordFragment;
import com.belrefen.account.ui.UpdateNameFragment;
import com.belrefen.common.base.SingleFragmentActivity;
import com.belrefen.index.fragment.SystemInfoDetailFragment;
import com.belrefen.index.fragment.SystemInfoFragment;

/**
 * 账号相关页面: 登录/注册, 找回密码, 个人资料及其修改页, 系统消息, 服务协议, 第三方账号绑定
 */
public class AccountActivity extends SingleFragmentActivity {

	/** 登录请求进行中 */
	public static boolean isRequesting;

	public static final void launch(Activity activity, short type) {
		AccountActivity.launchWithIntent(activity, new Intent(), type);
	}

	public static final void launchWithIntent(Context activity, Intent intent,
											  short type) {
		// The context is cast to Activity, so passing any other context, such as the application,
		// throws ClassCastException. The caller's intent is reused, so any extras already on it go
		// along with the type.
		Activity act = (Activity) activity;
		intent.putExtra("KEY", type);
		intent.setClass(act, AccountActivity.class);
		act.startActivity(intent);
	}

	@Override
	protected Fragment createFragment(short type) {
		Fragment f = null;
		// Each call builds a new fragment. Only the listed codes map to a page; a gap such as 2,
		// 15 or 19, or any other value, returns null.
		switch (type) {
			case 1:
				f = new LoginFragment();
				break;
			case 3:
				f = new ForgetPasswordFragment();
				break;
			case 11:
				f = new UpdateNameFragment();
				break;
			case 12:
				f = new SetPasswordFragment();
				break;
			case 13:
				f = new MobileUpdateFragment();
				break;
			case 14:
				f = new MobileUpdateConfirmFragment();
				break;
			case 16:
				f = new ProfileFragment();
				break;
			case 17:
				f = new SystemInfoFragment();
				break;
			case 18:
				f = new SystemInfoDetailFragment();
				break;
			case 20:
				f = new AgreementFragment();
				break;
			case 23:
				f = new AccountBindFragment();
				break;
			default:
		}
		return f;
	}
}
