/*
 * Runs the settings screen. initViews wires the clicks and the push switch, then starts the
 * hotline phone lookup, a cache-size scan and, for a logged-in user, a push status query. Each
 * background job is created with a short code, and its result comes back through onComplete for
 * FileCleaner jobs or through onRequestDone for requests, where the code picks the branch. The
 * "open_push" preference holds the switch state; it is written on every accepted toggle and on a
 * successful status query. Logging out resets the user and several CheckThrottle check times
 * before closing the activity.
 */
package com.belrefen.setting.ui;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.udesk.api.UdeskAPI;

import com.belrefen.account.UserInfo;
import com.belrefen.common.base.ConfirmDialogFragment;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.base.TitleBarFragment;
import com.belrefen.common.util.AnalyticsUtil;
import com.belrefen.common.util.EnvConfig;
import com.belrefen.common.util.FileUtil;
import com.belrefen.common.util.PrefUtil;
import com.belrefen.common.util.StringUtil;
import com.belrefen.common.ui.SlideSwitcher;
import com.belrefen.home.main.FloatPlayerWindow;
import com.belrefen.home.main.PushMessageCache;
import com.belrefen.support.FileCleaner;
import com.belrefen.support.GetPhoneRequest;
import com.belrefen.support.PushStatusRequest;
import com.belrefen.support.SwitchPushRequest;
import com.belrefen.util.CheckThrottle;
import com.belrefen.util.http.ResponseCallback;
import com.sylera.snail.cpa.R;
import com.umeng.message.PushAgent;

import java.io.File;

public class SettingFragment extends TitleBarFragment implements SlideSwitcher.SlideListener,
		FileCleaner.Callback, ResponseCallback {

	/**
	 * initViews makes this fragment the click listener of each id here, so taps on these rows
	 * reach onClick.
	 */
	private int[] menuIds = { R.id.st_clear_cache, R.id.st_hotline,
			R.id.st_update };

	private SlideSwitcher slideSwitcher;
	private TextView cacheSizeText;
	private Button logoutButton;
	private TextView newApkHint;
	private FileCleaner cacheSizeTask, clearCacheTask;
	private GetPhoneRequest phoneRequest;
	private String hotlinePhone;
	private SwitchPushRequest pushSwitchTask;
	private PushStatusRequest pushStatusTask;
	
	@Override
	protected int getLayoutId() {
		return R.layout.st_fm_index;
	}

	@Override
	public void initViews() {
		createBackButton();
		setTitle(getString(R.string.st_title));

		logoutButton = (Button) contentView.findViewById(R.id.logout);
		logoutButton.setOnClickListener(this);
		if (UserInfo.getInstance().isLoggedIn()) {
		} else {
			logoutButton.setVisibility(View.GONE);
		}

		slideSwitcher = (SlideSwitcher) contentView.findViewById(R.id.switch_btn);
		slideSwitcher.setSlideListener(this);
		// The switch first shows the stored preference, which defaults to open, and is set again
		// if the push status request succeeds.
		boolean pushOpen = PrefUtil.getBoolean(activity, "open_push", true);
		slideSwitcher.setOpen(pushOpen);

		for (int id : menuIds) {
			contentView.findViewById(id).setOnClickListener(this);
		}

		cacheSizeText = (TextView) contentView.findViewById(R.id.cache_size_text);

		TextView versionCodeText = (TextView) contentView.findViewById(R.id.tv_version_code);
		newApkHint = (TextView) contentView.findViewById(R.id.set_new_apk_view);

		String version = StringUtil.getVersionName(activity);
		if (EnvConfig.isTestEnv)
			version += " (Test Version)";
		versionCodeText.setText(version);

		phoneRequest = new GetPhoneRequest(this, (short) 2);
		phoneRequest.start();

		// The size is measured over these three directories, while a clear-cache tap passes a
		// different pair of directories to FileCleaner.
		File[] files = { FileUtil.getDiskCacheDir(activity, ""),
				FileUtil.getInternalCacheDir(activity, ""),
				FileUtil.getDiskFilesDir(activity, ""), };
		cacheSizeTask = new FileCleaner(files, (short) 4096, this);
		cacheSizeTask.start();

		if (UserInfo.getInstance().isLoggedIn()) {
			pushStatusTask = new PushStatusRequest(this, (short) 5);
			pushStatusTask.start();
		}
	}

	@Override
	public void release() {
		cacheSizeTask.cancel();
	}

	@Override
	public void onComplete(short what) {
		// 4096 and 8192 are the codes given to the size and clear FileCleaner jobs; the clear
		// branch writes "0K" directly instead of measuring again.
		switch (what) {
		case 4096:
			cacheSizeText.setText(FileUtil.formatSize(cacheSizeTask.totalSize));
			break;

		case 8192:
			cacheSizeText.setText("0K");
			showToast(R.string.st_clear_cache_end);
			break;
		}
	}

	@Override
	public void onSwitch(SlideSwitcher slideSwitcher, boolean open) {
		// Without a login, the toggle is undone by setting the opposite state; no request is sent
		// and the preference is left as it was.
		if (!UserInfo.getInstance().isLoggedIn()) {
			showToast(R.string.ac_hint_not_login);
			slideSwitcher.setOpen(!open);
			return;
		}

		// The preference is written right after the request is started, whatever the request's
		// outcome.
		if (open) {
			pushSwitchTask = new SwitchPushRequest(this, (short) 1, "1");
			pushSwitchTask.start();
			PrefUtil
					.putBoolean(activity, "open_push", true);
			PushAgent.getInstance(activity);
		} else {
			pushSwitchTask = new SwitchPushRequest(this, (short) 1, "0");
			pushSwitchTask.start();
			PrefUtil
					.putBoolean(activity, "open_push", false);
			PushAgent.getInstance(activity);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// newApkHint is null until initViews assigns it, hence the null checks; on each resume the
		// hint follows CheckThrottle.showDialog.
		if (CheckThrottle.getInstance().showDialog && newApkHint != null) {
			newApkHint.setVisibility(View.VISIBLE);
		} else if (newApkHint != null) {
			newApkHint.setVisibility(View.GONE);
		}
		FloatPlayerWindow.getInstance().showWindow(false);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.gen_btn_topleft:
			finishActivity();
			break;
		case R.id.logout:
			showLogoutDialog();
			break;
		case R.id.st_clear_cache:
			File[] clearFiles = new File[] {
					FileUtil.getExternalCacheDir(activity, ""),
					FileUtil.getInternalCacheDir(activity, ""),
			};
			clearCacheTask = new FileCleaner(clearFiles, (short) 8192, this);
			clearCacheTask.start();
			break;
		case R.id.st_hotline:
			UdeskAPI.openChat(activity, UserInfo.getInstance());
			AnalyticsUtil.recordSimpleEvent(activity, "Zixun");
			break;
		case R.id.st_update:
			// When showDialog is already set, onActivityExit is called at once; otherwise a
			// loading dialog stays up for the check started with code 238, and onRequestDone
			// closes it.
			if (CheckThrottle.getInstance().showDialog) {
				CheckThrottle.getInstance().onActivityExit(activity);
			} else {
				showLoadingDialog();
				CheckThrottle.getInstance().startWorker(this, (short) 238);
			}
			break;
		}
	}

	@Override
	public void onRequestDone(short what) {
		// getCode and getErrorType both read from the one short passed in, and the branches below
		// switch on the code part.
		short code = JsonApiRequest.getCode(what);
		final short errorType = JsonApiRequest.getErrorType(what);
		switch (code) {
		case 238:
			hideLoadingDialog();
			// After the 238 check, onActivityExit runs only when statusCode is nonzero and active
			// is true; any other result shows the toast.
			if (CheckThrottle.getInstance().statusCode != 0 && CheckThrottle.getInstance().active) {
				CheckThrottle.getInstance().onActivityExit(activity);
			} else {
				showToast(R.string.new_version_currnet);
			}
			break;
		case 5:
			// The push status is applied only when there is no error; if the response marks the
			// user as logged out, the user is reset before the switch and the preference take the
			// returned value.
			if (pushStatusTask != null && errorType == 0) {
				if (pushStatusTask.loggedOut) {
					UserInfo.getInstance().reset(activity);
				}
				slideSwitcher.setOpen(pushStatusTask.getResult());
				PrefUtil.putBoolean(activity,
						"open_push", pushStatusTask.getResult());
			}
			break;
		case 2:
			hotlinePhone = phoneRequest.getResult();
			break;
		}
	}

	private void showLogoutDialog() {
		// Work happens only on confirm: the user is cleared, eight CheckThrottle check times are
		// reset, the unread push count is zeroed and the activity closes; cancelling does nothing.
		new ConfirmDialogFragment()
		.setMessage(getString(R.string.ac_logout_tips))
		.setListener(new ConfirmDialogFragment.ConfirmListener() {
			@Override
			public void onConfirm() {
				UserInfo.getInstance().reset(activity);
				CheckThrottle.getInstance().setLastCheckTime(0, false);
				CheckThrottle.getInstance().setLastCheckTime(2, false);
				CheckThrottle.getInstance().setLastCheckTime(3, false);
				CheckThrottle.getInstance().setLastCheckTime(4, false);
				CheckThrottle.getInstance().setLastCheckTime(7, false);
				CheckThrottle.getInstance().setLastCheckTime(5, false);
				CheckThrottle.getInstance().setLastCheckTime(6, false);
				CheckThrottle.getInstance().setLastCheckTime(8, false);
				PushMessageCache.getInstance().unreadCount = 0;
				finishActivity();
			}

			@Override
			public void onCancel() {
			}
		}).show(getFragmentManager());
	}
}
