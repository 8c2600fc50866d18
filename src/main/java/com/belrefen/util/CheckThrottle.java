/*
 * Holds shared version-check state in a lazily created singleton: per-step timestamps that limit
 * checks to one per fifteen minutes, public fields for dialog content, and the current
 * VersionRequest worker. isCheckDue both tests a step and claims it.
 */
package com.belrefen.util;

import android.app.Activity;

import com.belrefen.util.http.RequestThread;
import com.belrefen.util.http.ResponseCallback;
import com.belrefen.home.request.VersionRequest;
import com.belrefen.home.fragment.UpdateVersionFragment;

public class CheckThrottle {

	private static CheckThrottle instance;

	public static CheckThrottle getInstance() {
		if (instance == null) {
			synchronized (CheckThrottle.class) {
				instance = new CheckThrottle();
			}
		}
		return instance;
	}

	public boolean active = false;
	public RequestThread worker;
	public boolean showDialog;
	public int statusCode;
	public String imageUrl;
	public String titleText;
	public String contentText;
	public String linkText;

	private long[] lastCheckTimes;

	private CheckThrottle() {
		// Ten slots, but only steps 0 to 3 start at construction time, so they wait a full
		// interval while steps 4 to 9 start at zero and are due at once.
		lastCheckTimes = new long[10];
		lastCheckTimes[0] = System.currentTimeMillis();
		lastCheckTimes[1] = lastCheckTimes[0];
		lastCheckTimes[2] = lastCheckTimes[0];
		lastCheckTimes[3] = lastCheckTimes[0];
	}

	private static final long DEFAULT_DELAY = 900000L;// 检查间隔，15分钟

	public final void setLastCheckTime(int step, boolean isSucceed) {
		if (isSucceed) {
			lastCheckTimes[step] = System.currentTimeMillis();
		} else {
			// Zero makes the step due on its next isCheckDue call.
			lastCheckTimes[step] = 0;
		}
	}

	public void onActivityExit(Activity act) {
		active = false;
		UpdateVersionFragment.showUpdateDialog(act);
	}

	public void startWorker(ResponseCallback callBack, short step) {
		worker = new VersionRequest(callBack, step);
		worker.start();
	}

	public final boolean isCheckDue(int step) {
		long now = System.currentTimeMillis();
		// A step stamped at 1,000,000 ms becomes due only once now passes 1,900,000.
		boolean flag = now - lastCheckTimes[step] > DEFAULT_DELAY;
		if (flag) {
			// Stamping here means each step reports due at most once per interval.
			lastCheckTimes[step] = now;
		}
		return flag;
	}

	public void startDefaultWorker() {
		worker = new VersionRequest(null, (short) 0);
		worker.start();
	}
}
