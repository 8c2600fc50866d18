package com.belrefen.setting;

import static com.belrefen.Until.later;
import static com.belrefen.Until.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.belrefen.ServerTest;
import com.belrefen.account.UserInfo;
import com.belrefen.common.util.FileUtil;
import com.belrefen.support.FileCleaner;
import com.belrefen.support.PushStatusRequest;
import com.belrefen.util.CheckThrottle;
import com.sylera.snail.cpa.CustomDialogActivity;
import com.sylera.snail.cpa.R;
import com.sylera.snail.cpa.SettingsActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class TabsSettingsTest extends ServerTest {
	/**
	 * -1 means no callback has arrived yet; aCancelledCleanerReportsNothing needs it unchanged.
	 */
	private short done = -1;

	private static SettingsActivity settings() {
		return Robolectric.buildActivity(SettingsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("KEY", (short) 1)).setup().get();
	}

	@Test
	public void pushSwitchFollowsAndChangesTheServersFlag() throws Exception {
		logIn();
		SettingsActivity page = settings();
		// Lets the page load the push flag before the switch is tapped.
		later(1000);
		page.findViewById(R.id.switch_btn).performClick();
		until(() -> {
			try {
				// Passes once the server's flag reads false after the tap. An interruption just
				// tries again.
				return !run(new PushStatusRequest(code -> done = code, (short) 5)).getResult();
			} catch (InterruptedException e) {
				return false;
			}
		});
	}

	@Test
	public void checkingForAnUpdateShowsTheDialogAndDownloadsTheNewPackage() throws Exception {
		// CheckThrottle is a singleton, so showDialog may still be set from earlier.
		CheckThrottle.getInstance().showDialog = false;
		SettingsActivity page = settings();
		page.findViewById(R.id.st_update).performClick();
		// Waits for the checker thread to end. later(0) then runs the result it posted.
		until(() -> CheckThrottle.getInstance().worker != null && !CheckThrottle.getInstance().worker.isAlive());
		later(0);
		assertFalse(CheckThrottle.getInstance().showDialog); // same version: nothing to update
		// Version name 1.1 makes an update available. The finally puts back 1.0 so other tests see
		// none.
		server.seed().getJSONObject("version").put("name", "1.1");
		try {
			page.findViewById(R.id.st_update).performClick();
			until(() -> CheckThrottle.getInstance().showDialog && !CheckThrottle.getInstance().worker.isAlive());
			later(0);
			Intent dialog = shadowOf(page).getNextStartedActivity();
			assertEquals(18, dialog.getShortExtra("KEY", (short) 0));
			CustomDialogActivity update = Robolectric.buildActivity(CustomDialogActivity.class, dialog).setup().get();
			update.findViewById(R.id.btn_done).performClick(); // "update now"
			File apk = new File(FileUtil.getDiskCacheDir(update, "apk"), "CpaSnail.apk");
			// The download is complete at 64 KiB, which is 65536 bytes.
			until(() -> apk.length() == 64 * 1024);
		} finally {
			server.seed().getJSONObject("version").put("name", "1.0");
		}
	}

	@Test
	public void logOutClearsTheLogin() throws Exception {
		logIn();
		SettingsActivity page = settings();
		page.findViewById(R.id.logout).performClick();
		later(0);
		// Index 1: the confirm dialog is the fragment after the settings page.
		android.support.v4.app.DialogFragment d = (android.support.v4.app.DialogFragment) page.getSupportFragmentManager().getFragments().get(1);
		d.getDialog().findViewById(R.id.dialog_confirm).performClick();
		later(0);
		assertFalse(UserInfo.getInstance().isLoggedIn());
		assertTrue(page.isFinishing());
	}

	@Test
	public void cacheSizeIsShownAndClearedAndTheHotlineOpensTheChatWithTheUser() throws Exception {
		logIn();
		File cached = new File(FileUtil.getInternalCacheDir(RuntimeEnvironment.getApplication(), "request"), "old");
		// 300 KiB, so the shown size is above 0K.
		java.nio.file.Files.write(cached.toPath(), new byte[300 * 1024]);
		SettingsActivity page = settings();
		android.widget.TextView size = page.findViewById(R.id.cache_size_text);
		until(() -> size.getText().toString().endsWith("K") && !size.getText().toString().equals("0K"));
		page.findViewById(R.id.st_clear_cache).performClick();
		until(() -> size.getText().toString().equals("0K"));
		assertFalse(cached.exists());
		page.findViewById(R.id.st_hotline).performClick();
		assertEquals(server.userByPhone("13800000000").studentId, cn.udesk.api.UdeskAPI.chatUser.getStudentId());
	}

	@Test
	public void aCancelledCleanerReportsNothing() throws Exception {
		FileCleaner.Callback heard = code -> done = code;
		FileCleaner cleaner = new FileCleaner(new File[] {FileUtil.getInternalCacheDir(RuntimeEnvironment.getApplication(), "")}, (short) 8192, heard);
		cleaner.start();
		// Cancelling right after start must suppress the callback. join and later(0) give it every
		// chance to arrive.
		cleaner.cancel(); // as the settings page does when it closes
		cleaner.join();
		later(0);
		assertEquals(-1, done);
		// Keeps heard reachable, so a missing callback cannot be due to its collection.
		java.lang.ref.Reference.reachabilityFence(heard);
	}
}
