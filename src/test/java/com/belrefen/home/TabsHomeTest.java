package com.belrefen.home;

import static com.belrefen.Until.later;
import static com.belrefen.Until.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrefen.ServerTest;
import com.belrefen.account.UserInfo;
import com.belrefen.ad.AdDisplayCounter;
import com.belrefen.ad.OpeningAdLoader;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.course.request.MyCoursesRequest;
import com.belrefen.home.fragment.HomeFragment;
import com.belrefen.home.request.HomeIndexRequest;
import com.belrefen.home.request.ModifySeeSubjectRequest;
import com.belrefen.index.fragment.FloatAdFragment;
import com.sylera.snail.cpa.AccountActivity;
import com.sylera.snail.cpa.CourseActivity;
import com.sylera.snail.cpa.CustomDialogActivity;
import com.sylera.snail.cpa.MainActivity;
import com.sylera.snail.cpa.R;
import com.sylera.snail.cpa.SettingsActivity;
import com.sylera.snail.cpa.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class TabsHomeTest extends ServerTest {
	/**
	 * Holds the code from the last request callback; -1 until one arrives.
	 */
	private short done = -1;

	private static int rows(MainActivity a, int group) {
		RecyclerView.Adapter ad = ((RecyclerView) a.findViewById(group).findViewById(R.id.home_rlv_content)).getAdapter();
		// A group that is not visible counts as 0 rows even when its adapter has items.
		return ad == null || a.findViewById(group).getVisibility() != View.VISIBLE ? 0 : ad.getItemCount();
	}

	private static Intent next(Class<?> c) {
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			if (i.getComponent().getClassName().equals(c.getName())) return i;
		// Returns null instead of failing, so callers either assert on it or poll. Intents it
		// skips are consumed.
		return null;
	}

	private static void layout(View v) {
		// Exact 1080x1920 measure and layout make the list create its child views. Without them,
		// getChildAt returns null.
		v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 1080, 1920);
	}

	@Test
	public void homeTabShowsTheSubjectsCoursesAndAdsAndOpensThem() throws Exception {
		// The static is cleared so the wait below only passes once this activity has set a popup
		// ad.
		FloatAdFragment.adInfo = null;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		until(() -> rows(main, R.id.home_ke_good_group) > 0);
		assertEquals(1, rows(main, R.id.home_ke_free_group));
		assertEquals(1, rows(main, R.id.home_ke_good_group));
		assertEquals(1, rows(main, R.id.home_ke_system_group));
		HomeFragment home = (HomeFragment) main.getSupportFragmentManager().getFragments().get(0);
		// the popup ad (openingAd type 10) is shown over the home page
		until(() -> FloatAdFragment.adInfo != null);
		assertEquals(4, next(CustomDialogActivity.class).getShortExtra("KEY", (short) 0));
		// a banner of a course opens the course; one with a link opens the web page
		home.onUiEvent((short) 1000, new com.belrefen.home.entity.AdInfo(new org.json.JSONObject("{\"type\":11,\"fid\":2}")));
		assertNotNull(next(CourseActivity.class));
		home.onUiEvent((short) 1000, new com.belrefen.home.entity.AdInfo(new org.json.JSONObject("{\"type\":0,\"isurl\":1,\"url\":\"http://ads.learn-app.example/page/study-plan\"}")));
		assertEquals("http://ads.learn-app.example/page/study-plan", next(WebViewActivity.class).getStringExtra("url"));
		// a course row opens the course, "look all" the category list
		RecyclerView good = main.findViewById(R.id.home_ke_good_group).findViewById(R.id.home_rlv_content);
		layout(good);
		good.getChildAt(0).performClick();
		assertEquals(300, next(CourseActivity.class).getShortExtra("KEY", (short) 0));
		main.findViewById(R.id.home_ke_good_group).findViewById(R.id.home_tv_look_all).performClick();
		Intent all = next(CourseActivity.class);
		assertEquals(621, all.getShortExtra("KEY", (short) 0));
		assertEquals(1, all.getIntExtra("course_type", 0));
		// selecting subjects needs a login
		main.findViewById(R.id.home_iv_select_subject).performClick();
		assertEquals(1, next(AccountActivity.class).getShortExtra("KEY", (short) 0));
	}

	@Test
	public void playOffWifiAsksAgainAfterTheUserCancelled() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View play = main.findViewById(R.id.media_iv_play);
		until(play::isShown);
		for (int i = 0; i < 2; i++) {
			play.performClick();
			// Fragment transactions commit asynchronously, so pending work runs before the dialog
			// is looked up.
			later(0);
			android.support.v4.app.DialogFragment ask = (android.support.v4.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ConfirmDialogFragment");
			assertNotNull(ask);
			ask.getView().findViewById(R.id.dialog_cancel).performClick();
			later(0);
		}
	}

	@Test
	public void popupAdIsShownAtMostTwicePerAd() throws Exception {
		OpeningAdLoader popup = run(new OpeningAdLoader(code -> done = code, RuntimeEnvironment.getApplication(), 10, (short) 514));
		assertEquals(12, popup.cachedAd.getFid());
		assertTrue(popup.cachedAd.isAvailable());
		// the same ad again comes from the saved copy, still under its own id
		OpeningAdLoader again = run(new OpeningAdLoader(code -> done = code, RuntimeEnvironment.getApplication(), 10, (short) 514));
		assertEquals(12, again.cachedAd.getFid());
		// Each ad id may be shown twice; the third call for fid 12 is false, while id 11 keeps its
		// own count.
		assertTrue(AdDisplayCounter.shouldDisplayAd(RuntimeEnvironment.getApplication(), again.cachedAd.getFid()));
		assertTrue(AdDisplayCounter.shouldDisplayAd(RuntimeEnvironment.getApplication(), again.cachedAd.getFid()));
		assertFalse(AdDisplayCounter.shouldDisplayAd(RuntimeEnvironment.getApplication(), again.cachedAd.getFid()));
		assertTrue(AdDisplayCounter.shouldDisplayAd(RuntimeEnvironment.getApplication(), 11));
	}

	@Test
	public void anAdWhosePictureIsMissingIsNotShown() throws Exception {
		// Edits the shared server seed. The finally puts back the value the seed holds, so later
		// tests see the picture again.
		org.json.JSONObject ad = server.seed().getJSONArray("ads").getJSONObject(1);
		ad.put("pic_url", "http://ads.learn-app.example/pic/gone.png");
		try {
			assertFalse(run(new OpeningAdLoader(code -> done = code, RuntimeEnvironment.getApplication(), 10, (short) 514)).cachedAd.isAvailable());
		} finally {
			ad.put("pic_url", "http://ads.learn-app.example/pic/2.png");
		}
	}

	@Test
	public void homeShowsItsCachedCopyWhenTheServerIsOutOfReach() throws Exception {
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		until(() -> rows(first, R.id.home_ke_good_group) > 0);
		// Both properties must already be set: System.setProperty throws on a null value, so the
		// restore in finally would fail.
		String port = System.getProperty("http.proxyPort"), tlsPort = System.getProperty("https.proxyPort");
		// With the proxy port at 1, requests cannot reach the stub server, so the second activity
		// can only show what the first one cached.
		System.setProperty("http.proxyPort", "1");
		System.setProperty("https.proxyPort", "1");
		try {
			MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
			assertEquals(1, rows(offline, R.id.home_ke_good_group));
			assertEquals(1, rows(offline, R.id.home_ke_system_group));
		} finally {
			System.setProperty("http.proxyPort", port);
			System.setProperty("https.proxyPort", tlsPort);
		}
	}

	@Test
	public void selectedSubjectsAreSavedAndTheHomeListFollowsThem() throws Exception {
		logIn();
		CourseActivity page = Robolectric.buildActivity(CourseActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CourseActivity.class).putExtra("KEY", (short) 610)).setup().get();
		RecyclerView list = page.findViewById(R.id.select_subject_rv);
		layout(list);
		list.getChildAt(0).performClick(); // 37 off
		list.getChildAt(1).performClick(); // 38 on
		page.findViewById(R.id.btn_ok).performClick();
		until(page::isFinishing);
		// Saved subject ids are comma-terminated.
		assertEquals("38,", UserInfo.getInstance().getSeeSubjectIds());
		assertEquals(java.util.List.of(38), server.userByPhone("13800000000").seeSubjectIds);
		HomeIndexRequest home = run(new HomeIndexRequest(code -> done = code, 38, (short) 512));
		assertEquals("审计精讲班", home.getResult().get(0).getName());
		assertNull(home.getSystemList());
		// none chosen: nothing is sent
		ModifySeeSubjectRequest none = run(new ModifySeeSubjectRequest(code -> done = code, "", (short) 1002));
		assertEquals(4096, JsonApiRequest.getErrorType(done));
		// Puts subject 37 back on the server for the tests that expect it.
		server.userByPhone("13800000000").seeSubjectIds.set(0, 37);
	}

	@Test
	public void myCoursesTabPagesTheBoughtCoursesAndItsEmptyViewLeadsHome() throws Exception {
		logIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.selectTab(2, false);
		later(0);
		ListView rows = main.findViewById(R.id.fm_my_lesson_all_listview);
		// The empty view appears as a footer. Its button switches to tab 0.
		until(() -> rows.getFooterViewsCount() > 0);
		layout(rows);
		rows.findViewById(R.id.gen_empty_button).performClick();
		later(0);
		assertEquals(0, main.currentTab);
		java.util.Set<Long> bought = server.userByPhone("13800000000").boughtCourses;
		try {
			// Courses 1 to 4 all fit on page 1, so page 2 is refused with 12288.
			for (long id = 1; id <= 4; id++) bought.add(id);
			MyCoursesRequest page1 = run(new MyCoursesRequest(code -> done = code, (short) 601, 1));
			assertEquals(4, page1.getResult().size());
			assertTrue(page1.getResult().get(0).isPurchased());
			assertArrayEquals(new int[] {4, 1}, new int[] {page1.getResult().get(0).getPartNum(), page1.getResult().get(0).getBuyNum()}); // as on its page
			run(new MyCoursesRequest(code -> done = code, (short) 601, 2));
			assertEquals(12288, JsonApiRequest.getErrorType(done));
			main.selectTab(0, false);
			main.selectTab(2, true);
			later(1000);
			// within 15 minutes showing the tab again does not reload it (refresh throttle); pulling down does
			assertEquals(1, rows.getAdapter().getCount() - rows.getFooterViewsCount());
			((com.scwang.smartrefresh.layout.SmartRefreshLayout) rows.getParent()).autoRefresh();
			until(() -> rows.getAdapter().getCount() >= 5);
			rows.performItemClick(rows, 1, 0);
			assertNotNull(next(CourseActivity.class));
		} finally {
			// Other tests expect no bought courses.
			bought.clear();
		}
	}

	@Test
	@Config(qualifiers = "w320dp-h480dp")
	public void myCoursesRowsTheListReusesBindAgain() throws Exception {
		java.util.Set<Long> bought = server.userByPhone("13800000000").boughtCourses;
		try {
			for (long id = 1; id <= 7; id++) bought.add(id);
			logIn();
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			main.selectTab(2, false);
			later(0);
			ListView rows = main.findViewById(R.id.fm_my_lesson_all_listview);
			View pull = (View) rows.getParent();
			// One entry besides the five courses of page 1; page 2 brings the total to 1 + 7.
			until(() -> rows.getAdapter().getCount() == 1 + 5);
			// at the end a pull up loads page 2; going back to the top binds rows the list detached for reuse
			rows.setSelection(5);
			later(300);
			drag(pull, 0, -150);
			until(() -> rows.getAdapter().getCount() == 1 + 7);
			rows.setSelection(7);
			later(300);
			rows.setSelection(0);
			later(300);
			// With the courses gone, a pull down must replace the rows with the empty text.
			bought.clear();
			drag(pull, 0, 150);
			until(() -> rows.getFooterViewsCount() > 0);
			assertEquals("您还没有课程，快去选课吧", ((TextView) rows.findViewById(R.id.gen_empty_text)).getText().toString());
		} finally {
			bought.clear();
		}
	}

	@Test
	public void aTabShownAgainAfterALoginElsewhereShowsTheNewState() throws Exception {
		java.util.Set<Long> bought = server.userByPhone("13800000000").boughtCourses;
		bought.add(1L);
		try {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			main.selectTab(3, false);
			// Both tabs are first shown logged out; the login happens in a separate activity.
			main.selectTab(2, false);
			later(0);
			ListView rows = main.findViewById(R.id.fm_my_lesson_all_listview);
			until(() -> rows.getFooterViewsCount() > 0);
			android.app.Activity login = Robolectric.buildActivity(AccountActivity.class, new Intent().putExtra("KEY", (short) 1)).setup().get();
			((TextView) login.findViewById(R.id.login_input_phone)).setText("13800000000");
			((TextView) login.findViewById(R.id.login_input_password)).setText("123456");
			login.findViewById(R.id.btn_ok).performClick();
			until(() -> UserInfo.getInstance().isLoggedIn());
			main.selectTab(3, false);
			until(() -> "考霸学员".equals(((TextView) main.findViewById(R.id.mi_user_name)).getText().toString()));
			main.selectTab(2, false);
			// On showing tab 2 again, the list must reload for the new user: one bought course and
			// no empty footer.
			until(() -> rows.getAdapter().getCount() - rows.getFooterViewsCount() == 1 && rows.getFooterViewsCount() == 0);
		} finally {
			bought.clear();
		}
	}

	@Test
	public void mineTabShowsTheUserAndUnreadBadgeAndLoggedOutEntriesAskToLogIn() throws Exception {
		MainActivity out = Robolectric.buildActivity(MainActivity.class).setup().get();
		out.selectTab(3, false);
		later(0);
		// Logged out, each of these entries opens the login with KEY 1; settings does not need it.
		for (int id : new int[] {R.id.mine_user_info_rl, R.id.mine_sysem_message, R.id.mine_user_order, R.id.mine_user_faq, R.id.mine_coupon, R.id.mine_my_download}) {
			out.findViewById(id).performClick();
			assertEquals(1, next(AccountActivity.class).getShortExtra("KEY", (short) 0));
		}
		out.findViewById(R.id.mine_user_setting).performClick();
		assertNotNull(next(SettingsActivity.class));
		logIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.selectTab(3, false);
		later(0);
		TextView badge = main.findViewById(R.id.mine_msg_count_text);
		until(() -> badge.isShown());
		assertEquals("6", badge.getText().toString());
		assertEquals("考霸学员", ((TextView) main.findViewById(R.id.mi_user_name)).getText().toString());
		main.findViewById(R.id.mine_sysem_message).performClick();
		// Logged in, the message entry opens with KEY 17 instead of the login.
		assertEquals(17, next(AccountActivity.class).getShortExtra("KEY", (short) 0));
	}

	@Test
	public void firstUseHintShowsOnceThePopupAdIsUsedUpAndATapDismissesItForGood() throws Exception {
		FloatAdFragment.adInfo = null;
		// Uses up both showings of popup ad 12, so this start goes on to the first-use hint.
		AdDisplayCounter.shouldDisplayAd(RuntimeEnvironment.getApplication(), 12);
		AdDisplayCounter.shouldDisplayAd(RuntimeEnvironment.getApplication(), 12);
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent[] hint = new Intent[1];
		// Steps 500 ms per poll. The intent goes into an array because the lambda can only capture
		// effectively final locals.
		until(() -> { later(500); return (hint[0] = next(CustomDialogActivity.class)) != null; });
		assertEquals(21, hint[0].getShortExtra("KEY", (short) 0));
		assertEquals("first_to_home_fragment", hint[0].getStringExtra("type"));
		CustomDialogActivity shown = Robolectric.buildActivity(CustomDialogActivity.class, hint[0]).setup().get();
		shown.findViewById(R.id.hint_rl).performClick();
		assertTrue(shown.isFinishing());
		// One tap dismisses the hint for good.
		assertFalse(com.belrefen.order.page.OrderHintFragment.shouldShowHint(shown, "first_to_home_fragment"));
	}

	@Test
	public void mineTabListsTheCampaignsAndARowOpensTheInvitationOrTheWebPage() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The campaign list is read from the coupon load, so it must finish before the mine tab is
		// shown.
		until(() -> com.belrefen.coupon.adapter.CouponManager.getInstance().getLoadTask().getCoupons() != null);
		main.selectTab(3, false);
		later(0);
		ListView list = main.findViewById(R.id.mine_lv_activity);
		layout(list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("邀请好友", ((TextView) list.getChildAt(0).findViewById(R.id.mine_tv_name)).getText().toString());
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(10, next(com.sylera.snail.cpa.CouponActivity.class).getShortExtra("KEY", (short) 0));
		assertEquals(1, com.belrefen.coupon.adapter.CouponManager.getInstance().getCouponDetail().getRuleId());
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent web = next(WebViewActivity.class);
		assertEquals("http://www.learn-app.example/season", web.getStringExtra("url"));
		assertEquals("备考季", web.getStringExtra("title"));
	}
}
