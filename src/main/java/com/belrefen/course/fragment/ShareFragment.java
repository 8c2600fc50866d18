/*
 * Presents share buttons and hands each tap to the ShareHelper singleton, with this fragment as
 * the result listener; the listener turns cancel, success and error into toasts. initViews also
 * initializes MobSDK and sets initialized, which onResume uses to close the screen once the user
 * comes back from a share target.
 */
package com.belrefen.course.fragment;

import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.belrefen.common.base.BaseFragment;
import com.belrefen.course.manager.ShareHelper;
import com.mob.MobSDK;
import com.sylera.snail.cpa.R;

import java.util.HashMap;

/**
 * 分享界面
 */
public class ShareFragment extends BaseFragment implements View.OnClickListener, PlatformActionListener {
	private boolean initialized;

	@Override
	public void initViews() {
		super.initViews();
		rootView.findViewById(R.id.share_img_weixin).setOnClickListener(ShareFragment.this);
		rootView.findViewById(R.id.share_img_xinlang).setOnClickListener(ShareFragment.this);
		rootView.findViewById(R.id.share_img_weixinPYQ).setOnClickListener(ShareFragment.this);
		rootView.findViewById(R.id.share_img_qq).setOnClickListener(ShareFragment.this);
		rootView.findViewById(R.id.share_fl).setOnClickListener(ShareFragment.this);
		initialized = true;
		MobSDK.init(activity);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_share;
	}

	@Override
	public void release () {
		super.release();
		// Clears the helper's shared state when the screen is released.
		ShareHelper.getInstance().clear();
	}

	@Override
	public void onCancel(Platform platform, int i) {
		this.showToast(R.string.op_share_cancle);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.share_fl:
				this.finishActivity();
				break;
			case R.id.share_img_weixin:
				ShareHelper.getInstance().shareToWechat(this);
				break;
			case R.id.share_img_xinlang:
				ShareHelper.getInstance().shareToWeibo(this);
				break;
			case R.id.share_img_weixinPYQ:
				ShareHelper.getInstance().shareToWechatMoments(this);
				break;
			case R.id.share_img_qq:
				ShareHelper.getInstance().shareToQq(this);
				break;
		}
	}

	@Override
	public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
		this.showToast(R.string.op_share_succeed);
	}

	@Override
	public void onError(Platform platform, int i, Throwable throwable) {
		this.showToast(R.string.op_share_error);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The first resume after initViews sees true and clears it; any later resume, such as
		// returning from a share target, finishes the activity. This relies on initViews running
		// before the first onResume.
		if (!initialized) {
			finishActivity();
		}
		initialized = false;
	}
}
