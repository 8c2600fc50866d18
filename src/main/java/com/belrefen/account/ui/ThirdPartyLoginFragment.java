/*
 * Runs WeChat, Weibo and QQ login through ShareSDK, then the app's own login check. A button click
 * sets loginType and asks the platform for the user, and the SDK callbacks post messages to a
 * Handler. handleMessage turns a finished authorization into an OtherCheckLoginRequest, and
 * onRequestDone then saves the user and closes, opens the binding screen, or shows the error.
 * initViews must run first, since it creates the handler and initialises MobSDK for these
 * callbacks.
 */
package com.belrefen.account.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.belrefen.account.UserInfo;
import com.belrefen.account.request.GetUserGuidRequest;
import com.belrefen.account.request.OtherCheckLoginRequest;
import com.belrefen.common.base.BaseFragment;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.AnalyticsUtil;
import com.belrefen.util.CheckThrottle;
import com.belrefen.util.http.ResponseCallback;
import com.mob.MobSDK;
import com.sylera.snail.cpa.AccountActivity;
import com.sylera.snail.cpa.R;
import com.umeng.message.PushAgent;

import java.util.HashMap;
import java.util.List;

public class ThirdPartyLoginFragment extends BaseFragment implements Handler.Callback, View.OnClickListener,
PlatformActionListener, ResponseCallback {

	/**
	 * Each id here gets this fragment as its click listener, so each must exist in the layout.
	 */
	private static final int[] loginButtonIds = {R.id.login_wx_btn, R.id.login_xinlang_btn, R.id.login_qq_btn};

	protected OtherCheckLoginRequest	loginTask;

	protected Platform platform;
	protected int loginType;
	private String openId;
	private String nickname;

	@Override
	public void initViews() {
		for (int id : loginButtonIds) {
			rootView.findViewById(id).setOnClickListener(this);
		}
		handler = new Handler(this);
		MobSDK.init(activity);
	}

	protected Handler handler;

	/**
	 * The loading dialog stays up on success. It is hidden only by onRequestDone or by the cancel
	 * and error callbacks.
	 */
	protected void authorize(Platform platform) {
		showLoadingDialog();
		platform.setPlatformActionListener(this);
		platform.SSOSetting(false);
		platform.showUser(null);
	}


	@Override
	public void onRequestDone(short taskCode) {
		short code = JsonApiRequest.getCode(taskCode);
		short errCode = JsonApiRequest.getErrorType(taskCode);
		switch (code) {
		case 7:
			hideLoadingDialog();
			// Code 7 matches the tag given in loginWithPlatform.
			if (null != loginTask) {
				if (errCode == 0) {
					UserInfo user = loginTask.getUser();
					if (null != user) {
						// 数据更新
						saveLoginUser(user);
						finishActivity();
					}
				} else if (errCode == 28672) {
					Intent intent = new Intent();
					intent.putExtra("type", loginType);
					intent.putExtra("openId", openId);
					intent.putExtra("nickname", nickname);
					AccountActivity.launchWithIntent(activity, intent, (short) 23);
				} else {
					showToast(loginTask.message);
				}
			}
			break;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.ac_fm_login_third_party;
	}

	@Override
	public void onResume() {
		super.onResume();
		// 绑定页 (23) 登录后回到登录页: 登录页随之关闭, 与登录成功一样
		if (loginTask != null && UserInfo.getInstance().isLoggedIn()) {
			finishActivity();
		}
	}


	protected void loginWithPlatform(Platform platform) {
		// WeChat (type 3) uses the stored unionid as openId, while the other platforms use the
		// platform user id.
		if (loginType == 3) {
			openId = platform.getDb().get("unionid");
		} else {
			openId = platform.getDb().getUserId();
		}
		nickname = platform.getDb().getUserName();
		loginTask = new OtherCheckLoginRequest(loginType, activity, openId, this, (short) 7);
		loginTask.setDeviceTokens(PushAgent.getInstance(activity).getRegistrationId());
		loginTask.start();
	}

	protected void recordLoginEvent(String event) {
		AnalyticsUtil.recordSimpleEvent(activity, event);
	}


	public boolean isWeChatInstalled(Context context) {
		List<PackageInfo> list = context.getPackageManager().getInstalledPackages(0);
		if (list != null)
			for (int i = 0; i < list.size(); i++) { if (list.get(i).packageName.equals("com.tencent.mm")) {
				return true;
			}
		}
		return false;
	}

	public void initPlatform(String platformName) {
		platform = ShareSDK.getPlatform(platformName);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// Case 4 shows the cancel toast and falls through to the empty case 5. Every handled
		// message still returns false.
		case 4:
			showToast(R.string.auth_cancel);
		case 5:
			break;
		case 6:
			// obj is the array built in onComplete, whose first element is the platform name. The
			// platform is looked up again by that name into the field.
			Object[] arr = (Object[]) msg.obj;
			String platformName = (String) arr[0];
			initPlatform(platformName);

			loginWithPlatform(platform);
			break;
		default:
			return false;
		}
		return false;
	}

	@Override
	public void onCancel(Platform platform, int action) {
		hideLoadingDialog();
		// Only action 8 is forwarded, the same action onComplete and onError test.
		if (action == 8)
			this.handler.sendEmptyMessage(4);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 微信登录
		case R.id.login_wx_btn:
			// Without WeChat, the whole screen closes after the toast.
			if (!isWeChatInstalled(activity)) {
				showToast(R.string.please_install_wx);
				finishActivity();
			} else {
				loginType = 3;
				authorize(ShareSDK.getPlatform(Wechat.NAME));
				recordLoginEvent("weixin");
			}
			break;
		// 新浪微博登录
		case R.id.login_xinlang_btn:
			loginType = 1;
			authorize(ShareSDK.getPlatform(SinaWeibo.NAME));
			recordLoginEvent("weibo");
			break;
		// qq登录
		case R.id.login_qq_btn:
			loginType = 2;
			authorize(ShareSDK.getPlatform(QQ.NAME));
			recordLoginEvent("qq");
			break;
		}
	}

	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		// The result goes through the handler, so login continues on the thread whose looper was
		// current when initViews created it.
		if (action == 8) {
			Message msg = new Message();
			msg.what = 6;
			msg.obj = new Object[] { platform.getName(), res };
			this.handler.sendMessage(msg);
		}
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		hideLoadingDialog();
		if (action == 8)
			this.handler.sendEmptyMessage(5);
		t.printStackTrace();
	}

	/**
	 * 第三方登录成功后保存用户信息，并重置各项数据的检查时间
	 */
	private void saveLoginUser(UserInfo user){
		// The singleton is updated and stored before the guid request starts. That request has no
		// callback, so its result is not handled here. The last check time is then reset for slots
		// 0 to 9.
		UserInfo.getInstance().update(activity, user);
		GetUserGuidRequest task = new GetUserGuidRequest(null, (short) 0);
		task.start();
		CheckThrottle.getInstance().setLastCheckTime(0, false);
		CheckThrottle.getInstance().setLastCheckTime(2, false);
		CheckThrottle.getInstance().setLastCheckTime(3, false);
		CheckThrottle.getInstance().setLastCheckTime(1, false);
		CheckThrottle.getInstance().setLastCheckTime(4, false);
		CheckThrottle.getInstance().setLastCheckTime(7, false);
		CheckThrottle.getInstance().setLastCheckTime(5, false);
		CheckThrottle.getInstance().setLastCheckTime(6, false);
		CheckThrottle.getInstance().setLastCheckTime(8, false);
		CheckThrottle.getInstance().setLastCheckTime(9, false);
	}

}
