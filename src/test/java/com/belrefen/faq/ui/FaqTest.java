package com.belrefen.faq.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.belrefen.ServerTest;
import com.belrefen.account.UserInfo;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.course.manager.CourseSelector;
import com.belrefen.course.manager.ShareHelper;
import com.belrefen.faq.adapter.FaqListAdapter;
import com.belrefen.faq.model.Question;
import com.belrefen.faq.task.LikeTask;
import com.belrefen.faq.task.ListTask;
import com.sylera.snail.cpa.AccountActivity;
import com.sylera.snail.cpa.CourseActivity;
import com.sylera.snail.cpa.CustomDialogActivity;
import com.sylera.snail.cpa.FaqActivity;
import com.sylera.snail.cpa.MainActivity;
import com.sylera.snail.cpa.R;
import com.sylera.snail.cpa.ZoomImageActivity;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The Q&A: the tab, a question's detail, likes, my collected questions, share; against stubs/server. */
public class FaqTest extends ServerTest {
	/**
	 * Holds the code passed to the last task callback; JsonApiRequest.getErrorType(done) reads the
	 * outcome from it.
	 */
	private short done;
	/**
	 * Static so the likes test can pause and resume the main activity that the latest openQaTab
	 * built.
	 */
	private static ActivityController<MainActivity> main;

	@Before
	public void loggedOut() {
		// Each test starts logged out. Tests that need a user call logIn themselves.
		UserInfo.getInstance().reset(RuntimeEnvironment.getApplication());
	}

	private interface Ready {
		boolean ok() throws Exception;
	}

	/** Idles the main looper until the app has got its answers (requests run on their own threads). */
	private static void await(Ready ready) throws Exception {
		// Polls for up to 20 s, sleeping 20 ms between rounds. Each round idles the main looper so
		// callbacks posted from request threads get to run before the check.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (ready.ok()) return;
		}
		fail("timed out");
	}

	private static int rows(FaqListAdapter a) {
		// A null adapter, or one whose first item has data type 1, counts as 0 rows whatever
		// getItemCount says.
		return a == null || a.getDataItemType(0) == 1 ? 0 : a.getItemCount();
	}

	private static <F extends Fragment> F fragment(FragmentActivity a, Class<F> type) {
		for (Fragment f : a.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
		throw new AssertionError("no " + type.getSimpleName());
	}

	private static View row(FaqBaseFragment f, int pos, int id) {
		RecyclerView rv = f.getView().findViewById(R.id.faq_rv_base);
		// The row must be scrolled to and laid out first; otherwise
		// findViewHolderForAdapterPosition returns null and the next line throws.
		rv.scrollToPosition(pos);
		shadowOf(Looper.getMainLooper()).idle();
		View v = rv.findViewHolderForAdapterPosition(pos).itemView;
		// An id of 0 returns the row's root view instead of a child.
		return id == 0 ? v : v.findViewById(id);
	}

	private static Intent nextStarted(Class<? extends Activity> type) {
		Intent i;
		// getNextStartedActivity removes each intent it returns, so skipped intents are gone for
		// any later call.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			if (type.getName().equals(i.getComponent().getClassName())) return i;
		throw new AssertionError("did not start " + type.getSimpleName());
	}

	/** The app from its start: the main tabs, then the Q&A tab tapped, its first page loaded. */
	private static FaqAllFragment openQaTab() throws Exception {
		// Stored in the static main field, replacing any earlier one.
		main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.rl_op_faq).performClick();
		// Idles so the tab's fragment is attached before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		FaqAllFragment f = fragment(main.get(), FaqAllFragment.class);
		await(() -> rows(f.adapter) > 0);
		return f;
	}

	private static FaqActivity openDetailOfRow(FaqBaseFragment f, int pos) throws Exception {
		row(f, pos, 0).performClick();
		// Robolectric does not launch started activities, so the detail is built from the captured
		// intent.
		FaqActivity a = Robolectric.buildActivity(FaqActivity.class, nextStarted(FaqActivity.class)).setup().get();
		WebView web = a.findViewById(R.id.faq_wb_content);
		// The detail counts as loaded once its web view has been given a URL.
		await(() -> shadowOf(web).getLastLoadedUrl() != null);
		return a;
	}

	private Question fetch(String type, int subject, int page, long id) throws Exception {
		// Runs outside any UI and returns null when the list is null or lacks the id, so callers
		// can poll or assert absence.
		ListTask t = new ListTask(code -> done = code, (short) 68, subject, page);
		t.setType(type);
		List<Question> list = run(t).getResult();
		for (int i = 0; list != null && i < list.size(); i++) if (list.get(i).getQuestionId() == id) return list.get(i);
		return null;
	}

	@Test
	public void qaTabListsQuestionsOfTheChosenSubject() throws Exception {
		FaqAllFragment f = openQaTab();
		assertEquals(5, rows(f.adapter));
		// The "[smile]" marker is stripped before comparing with the plain question text.
		assertEquals("什么是审计风险？", ((TextView) row(f, 2, R.id.faq_tv_content)).getText().toString().replace("[smile]", ""));
		assertEquals("审计", ((TextView) row(f, 2, R.id.faq_tv_subject)).getText().toString());
		// The tab strip's first child holds the tabs; child 2 is the "审计" subject.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) f.getView().findViewById(R.id.faq_tab_base)).getChildAt(0);
		assertEquals("审计", ((TextView) tabs.getChildAt(2)).getText().toString());
		tabs.getChildAt(2).performClick();
		await(() -> rows(f.adapter) == 2);
		assertEquals(106, f.adapter.getItem(1).getQuestionId());
	}

	@Test
	public void pagesLoadMoreUntilTheEndAndPullToRefreshStartsOver() throws Exception {
		FaqAllFragment f = openQaTab();
		// Called directly instead of through a pull gesture. Page 2 adds two rows, so 5 + 2 = 7.
		f.onLoadmore(null);
		await(() -> rows(f.adapter) == 7);
		assertEquals(107, f.adapter.getItem(6).getQuestionId());
		// The count is taken first, so the wait below needs a toast newer than any already shown.
		int toasts = ShadowToast.shownToastCount();
		f.onLoadmore(null); // page 3: nothing more (the server's message is shown), rows kept
		await(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals(7, rows(f.adapter));
		f.onRefresh(null);
		await(() -> rows(f.adapter) == 5);
		assertEquals(101, f.adapter.getItem(0).getQuestionId());
		assertNull(fetch("all", 37, 2, 101)); // paging within a subject: 4 of subject 37 fit on page 1
		assertNotNull(fetch("all", 37, 1, 107));
	}

	@Test
	public void detailShowsTheAnswerPageItsImagesZoomAndItsCoursesOpen() throws Exception {
		FaqActivity a = openDetailOfRow(openQaTab(), 0);
		String url = shadowOf((WebView) a.findViewById(R.id.faq_wb_content)).getLastLoadedUrl();
		String page;
		// Fetches the URL the view loaded, to check what the server actually served.
		try (InputStream in = new URL(url).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		assertTrue(page, page.contains("一般按成本计量"));
		// Keeps only the first img src. Without an img tag, replaceAll returns the whole page and
		// the URL below fails.
		String img = page.replaceAll("(?s).*?<img src=\"([^\"]+)\".*", "$1");
		try (InputStream in = new URL(img).openStream()) {
			// A PNG signature has 'P' at byte 1.
			assertEquals('P', in.readAllBytes()[1]);
		}
		// the page's script reports its two images and a tap on the second, through the view's own bridge
		Object bridge = shadowOf((WebView) a.findViewById(R.id.faq_wb_content)).getJavascriptInterface("imageListener");
		Method add = bridge.getClass().getDeclaredMethod("addImage", String.class), open = bridge.getClass().getDeclaredMethod("openImage", int.class);
		// The bridge methods are looked up by name and made accessible so the test can call them
		// whatever their access.
		add.setAccessible(true);
		open.setAccessible(true);
		add.invoke(bridge, img);
		// The second image's URL is derived from the first, so the first must end in "-1.png".
		add.invoke(bridge, img.replace("-1.png", "-2.png"));
		// Index 1 is zero-based, so the second of two images shows as "2/2".
		open.invoke(bridge, 1);
		shadowOf(Looper.getMainLooper()).idle();
		ZoomImageActivity zoom = Robolectric.buildActivity(ZoomImageActivity.class, nextStarted(ZoomImageActivity.class)).setup().get();
		assertEquals("2/2", ((TextView) zoom.findViewById(R.id.zoom_index)).getText().toString());

		RecyclerView courses = a.findViewById(R.id.faq_rv_recommend_course);
		assertEquals(View.VISIBLE, a.findViewById(R.id.faq_ll_recommend_course).getVisibility());
		courses.findViewHolderForAdapterPosition(0).itemView.performClick();
		assertEquals(300, nextStarted(CourseActivity.class).getShortExtra("KEY", (short) 0));
		// Tapping a recommended course also sets the selector's current course.
		assertEquals(1L, CourseSelector.getInstance().getCourse().getCourseId());
	}

	@Test
	public void likesAndUnlikesFromTheListAndTheDetailLoggedOutPromptsLogin() throws Exception {
		FaqAllFragment f = openQaTab();
		row(f, 1, R.id.faq_iv_fav_status).performClick(); // question 102, logged out
		nextStarted(AccountActivity.class);
		FaqActivity d = openDetailOfRow(f, 1);
		d.findViewById(R.id.faq_iv_fav_status).performClick();
		// The detail's like button asks for login the same way, with KEY 1.
		assertEquals(1, nextStarted(AccountActivity.class).getShortExtra("KEY", (short) 0));

		logIn();
		// A fresh main activity after login, so the list carries this user's like state.
		FaqAllFragment g = openQaTab();
		row(g, 1, R.id.faq_iv_fav_status).performClick();
		// The count changes at once on tap; the server's count is only checked by polling below.
		assertEquals("1", ((TextView) row(g, 1, R.id.faq_tv_fav_num)).getText().toString());
		await(() -> fetch("all", 0, 1, 102).getLike() == 1);
		assertEquals(1, fetch("all", 0, 1, 102).getAllLikeNum());

		FaqActivity a = openDetailOfRow(g, 1);
		TextView num = a.findViewById(R.id.faq_tv_fav_num);
		assertEquals("1", num.getText().toString());
		a.findViewById(R.id.faq_iv_fav_status).performClick();
		assertEquals("0", num.getText().toString());
		await(() -> fetch("all", 0, 1, 102).getLike() == 0);
		assertEquals(0, fetch("all", 0, 1, 102).getAllLikeNum());
		a.findViewById(R.id.gen_btn_topleft).performClick(); // back: the list's row shows the new state
		assertTrue(a.isFinishing());
		main.pause().resume();
		assertEquals("0", ((TextView) row(g, 1, R.id.faq_tv_fav_num)).getText().toString());
	}

	@Test
	public void myCollectedQuestionsFromMineAndUnlikingRemovesTheRow() throws Exception {
		logIn();
		// The question is built from JSON holding just question_id, enough for a like on 105 to
		// seed the collected list.
		run(new LikeTask(code -> done = code, (short) 72, "like", new Question(new org.json.JSONObject("{\"question_id\":105}"))));
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		m.findViewById(R.id.rl_op_mine).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		m.findViewById(R.id.mine_user_faq).performClick();
		FaqActivity a = Robolectric.buildActivity(FaqActivity.class, nextStarted(FaqActivity.class)).setup().get();
		FaqMyQuestionsFragment f = fragment(a, FaqMyQuestionsFragment.class);
		await(() -> rows(f.adapter) == 1);
		assertEquals(105, f.adapter.getItem(0).getQuestionId());
		assertEquals(1, f.adapter.getItem(0).getLike());
		row(f, 0, R.id.faq_iv_fav_status).performClick();
		// Unliking in this list removes the row, taking it from 1 to 0.
		await(() -> rows(f.adapter) == 0);
		assertNull(fetch("myQuestions", 0, 1, 105));
	}

	@Test
	public void sharesFromTheDetail() throws Exception {
		logIn();
		FaqActivity a = openDetailOfRow(openQaTab(), 0);
		a.findViewById(R.id.gen_btn_topright).performClick();
		assertEquals("http://faq.learn-app.example/share/101.html", ShareHelper.getInstance().shareUrl);
		assertEquals("长期股权投资如何进行初始计量？", ShareHelper.getInstance().shareTitle);
		assertTrue(ShareHelper.getInstance().shareText.startsWith("一般按成本计量"));
		Intent share = nextStarted(CustomDialogActivity.class);
		assertEquals(20, share.getShortExtra("KEY", (short) 0));
		// The share dialog must stay open after setup.
		assertFalse(Robolectric.buildActivity(CustomDialogActivity.class, share).setup().get().isFinishing());
	}

	@Test
	public void likeCountsOncePerUserAndARefusedLikeIsUndoneInTheList() throws Exception {
		logIn();
		FaqAllFragment f = openQaTab();
		Question shown = f.adapter.getItem(3); // 104, not liked
		int likes = shown.getAllLikeNum();
		Question other = fetch("all", 0, 1, 104); // liked meanwhile on another device
		run(new LikeTask(code -> done = code, (short) 72, "like", other));
		// Error type 0 is expected for an accepted like, and the task sets the passed question's
		// like flag.
		assertEquals(0, JsonApiRequest.getErrorType(done));
		assertEquals(1, other.getLike());
		run(new LikeTask(code -> done = code, (short) 72, "like", other)); // twice: refused, counted once
		// A repeated like gets 12288, the same type as cancelling a like that is not there.
		assertEquals(12288, JsonApiRequest.getErrorType(done));
		assertEquals(likes + 1, fetch("all", 0, 1, 104).getAllLikeNum());

		row(f, 3, R.id.faq_iv_fav_status).performClick(); // the list's stale heart: refused, count and heart go back
		// The list updates optimistically, then rolls back both count and heart once the refusal
		// arrives.
		assertEquals(likes + 1, shown.getAllLikeNum()); // at once, before the answer
		await(() -> shown.getAllLikeNum() == likes);
		assertEquals(0, shown.getLike());
		assertEquals(String.valueOf(likes), ((TextView) row(f, 3, R.id.faq_tv_fav_num)).getText().toString());
		// The refused like leaves the server's count unchanged.
		assertEquals(likes + 1, fetch("all", 0, 1, 104).getAllLikeNum());

		UserInfo.getInstance().reset(RuntimeEnvironment.getApplication()); // others see the count, not the like
		Question seen = fetch("all", 0, 1, 104);
		assertEquals(likes + 1, seen.getAllLikeNum());
		assertEquals(0, seen.getLike());
		run(new LikeTask(code -> done = code, (short) 72, "cancelLike", other));
		// Logged out, cancelling is refused with a different type, 8192.
		assertEquals(8192, JsonApiRequest.getErrorType(done));

		logIn();
		run(new LikeTask(code -> done = code, (short) 72, "cancelLike", other));
		assertEquals(likes, fetch("all", 0, 1, 104).getAllLikeNum());
		run(new LikeTask(code -> done = code, (short) 72, "cancelLike", other)); // not liked any more: refused
		assertEquals(12288, JsonApiRequest.getErrorType(done));
	}
}
