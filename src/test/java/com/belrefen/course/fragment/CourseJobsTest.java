package com.belrefen.course.fragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrefen.ServerTest;
import com.belrefen.account.UserInfo;
import com.belrefen.course.manager.CourseSelector;
import com.belrefen.download.DownloadManager;
import com.belrefen.download.model.DownloadInfo;
import com.belrefen.home.main.AudioPlayerController;
import com.belrefen.media.ctrl.VideoPlayManager;
import com.belrefen.media.decoder.UrlDecoder;
import com.belrefen.home.entity.CourseInfo;
import com.belrefen.media.pdf.PDFReaderActivity;
import com.belrefen.order.adapter.OrderActionManager;
import com.belrefen.util.http.FileDownloader;
import com.belrefen.util.http.RequestThread;
import com.sylera.snail.cpa.AccountActivity;
import com.sylera.snail.cpa.CourseActivity;
import com.sylera.snail.cpa.CustomDialogActivity;
import com.sylera.snail.cpa.OrderActivity;
import com.sylera.snail.cpa.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import server.Media;

/** The course jobs from a tap on a course, against stubs/server. */
public class CourseJobsTest extends ServerTest {

	/**
	 * The server's user is shared by every test, so bought courses would carry over.
	 */
	@After
	public void forget() {
		server.userByPhone("13800000000").boughtCourses.clear();
	}

	/** Lets the main looper and every request thread run to their ends. */
	static void settle() throws InterruptedException {
		// Three rounds, because a reply handled on the main looper can start another request or
		// download thread. Each thread gets up to 20 s to end.
		for (int i = 0; i < 3; i++) {
			shadowOf(getMainLooper()).idle();
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t instanceof RequestThread || t instanceof FileDownloader) t.join(20000);
		}
		// Delivers what the last threads posted.
		shadowOf(getMainLooper()).idle();
	}

	/** Opens the activity that `from` started last, as the system would. */
	@SuppressWarnings("unchecked")
	public static Activity next(Activity from) throws Exception {
		// This call takes the intent off the queue, so a second call sees the next one or null.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", i);
		// Starts the intent's own class with the intent and runs it through create, start and
		// resume.
		Activity a = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(i.getComponent().getClassName()), i).setup().get();
		settle();
		return a;
	}

	/** The course's detail screen, opened by a tap on the course as listed (an id and its buyers). */
	public static Activity tapCourse(long id) throws Exception {
		// A plain activity serves as the screen the tap comes from.
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		// The course carries only its id, as a list row would.
		CourseSelector.getInstance().openCourse(new CourseInfo(new JSONObject().put("course_id", id)), from);
		return next(from);
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static ListView directory(Activity a) {
		return (ListView) a.findViewById(R.id.course_description_fm).findViewById(R.id.gen_empty_data_container);
	}

	public static View row(ListView list, int i) {
		// Builds a fresh view with no convert view, outside any layout. Clicks act on that view
		// alone.
		return list.getAdapter().getView(i, null, list);
	}

	public static void tapRow(ListView list, int i) {
		list.performItemClick(row(list, i), i, i);
		// Runs the work the click posted.
		shadowOf(getMainLooper()).idle();
	}

	static String string(int id, Object... args) {
		// Texts are checked through the app's own resources, so a change of wording doesn't break
		// the assertions.
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	@Test
	public void tapOnACourseOpensItsDetailWithThePayBarUntilBought() throws Exception {
		logIn();
		Activity a = tapCourse(1);
		assertTrue(a instanceof CourseActivity);
		assertEquals("CPA 会计精讲班", text(a, R.id.course_title));
		assertEquals("张老师、李老师", text(a, R.id.course_teacher_name));
		assertEquals("999.0", text(a, R.id.course_price));
		// Course 1 has four parts.
		assertEquals(string(R.string.course_part_num, 4), text(a, R.id.course_num));
		assertEquals(string(R.string.course_buy_number, 0), text(a, R.id.course_pay_people));
		assertEquals(View.VISIBLE, a.findViewById(R.id.course_pay_bottom).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.course_homepage_class_group).getVisibility());

		// The pay bar and group button change only when the course is opened again.
		server.userByPhone("13800000000").boughtCourses.add(1L);
		a = tapCourse(1);
		assertEquals(View.GONE, a.findViewById(R.id.course_pay_bottom).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.course_homepage_class_group).getVisibility());
		assertEquals("加入班级群", text(a, R.id.course_homepage_class_group));
		assertEquals(string(R.string.course_buy_number, 1), text(a, R.id.course_pay_people));
	}

	@Test
	public void lessonDirectoryShowsThePartsAndOpensTheLiveRoom() throws Exception {
		logIn();
		server.userByPhone("13800000000").boughtCourses.add(1L);
		Activity a = tapCourse(1);
		ListView list = directory(a);
		// Row 0 is live now, row 1 has a playback, row 2 ended without one, and row 3 is audio.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(string(R.string.live_doing), text(row(list, 0), R.id.course_tv_status));
		assertEquals(string(R.string.live_play_back), text(row(list, 1), R.id.course_tv_status));
		assertEquals(string(R.string.live_not_have_play_back), text(row(list, 2), R.id.course_tv_status));
		assertEquals(string(R.string.know_txt_audio), text(row(list, 3), R.id.course_tv_type));
		assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.course_ll_download).getVisibility());

		tapRow(list, 0);
		// The viewer's name goes into the URL encoded.
		assertEquals("http://courses.learn-app.example/live/5001?room=5001&autoLogin=true&viewername=" + Uri.encode("考霸学员"),
				CourseSelector.getInstance().liveRoomUrl);
		// Peek leaves the intent queued, so the next line can still read its extra.
		assertEquals(CourseActivity.class.getName(), shadowOf(a).peekNextStartedActivity().getComponent().getClassName());
		assertEquals(304, shadowOf(a).getNextStartedActivity().getShortExtra("KEY", (short) 0));

		View handout = row(list, 0);
		// The first tap downloads the handout and changes the label. The second tap opens the
		// reader.
		handout.findViewById(R.id.course_tv_document).performClick();
		settle();
		assertEquals(string(R.string.course_look_doucment), text(handout, R.id.course_tv_document));
		handout.findViewById(R.id.course_tv_document).performClick();
		assertEquals(PDFReaderActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void liveRoomPageLoadsTheDecryptedPlaybackUrl() throws Exception {
		logIn();
		server.userByPhone("13800000000").boughtCourses.add(1L);
		Activity a = tapCourse(1);
		tapRow(directory(a), 1);
		Activity room = next(a);
		// The WebView is the container's first child.
		android.webkit.WebView web = (android.webkit.WebView) ((android.view.ViewGroup) room.findViewById(R.id.web_view)).getChildAt(0);
		assertEquals("http://courses.learn-app.example/live/5002?room=5002&playback=1", shadowOf(web).getLastLoadedUrl());
		assertEquals(string(R.string.live_room), text(room, R.id.titleText));
	}

	@Test
	public void commentsShowNamesTextAndStarsOrTheEmptyState() throws Exception {
		// Not logged in: comments show without an account.
		Activity a = tapCourse(1);
		a.findViewById(R.id.course_students_comment).performClick();
		settle();
		View box = a.findViewById(R.id.course_students_comment_fm);
		ListView list = (ListView) box.findViewById(R.id.gen_empty_data_container);
		// Course 1 has two comments. Course 2 has none, so the empty layout shows instead.
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("阿梅", text(first, R.id.course_tv_user_name));
		assertEquals("例题多，有帮助", text(first, R.id.course_tv_comment_content));
		assertEquals(View.GONE, box.findViewById(R.id.gen_empty_layout).getVisibility());

		a = tapCourse(2);
		a.findViewById(R.id.course_students_comment).performClick();
		settle();
		box = a.findViewById(R.id.course_students_comment_fm);
		assertEquals(View.VISIBLE, box.findViewById(R.id.gen_empty_layout).getVisibility());
		assertEquals(string(R.string.course_comment_empty), text(box, R.id.gen_empty_text));
	}

	@Test
	public void shareHandsTheCourseToTheShareSdk() throws Exception {
		Activity a = tapCourse(1);
		a.findViewById(R.id.gen_btn_topright).performClick();
		Activity panel = next(a);
		assertTrue(panel instanceof CustomDialogActivity);
		panel.findViewById(R.id.share_img_weixin).performClick();
		settle();
		assertTrue(ShadowToast.showedToast(string(R.string.op_share_succeed)));
	}

	@Test
	public void consultOpensTheServiceChatWithTheUser() throws Exception {
		logIn();
		// Cleared first so that assertSame proves this tap set it.
		cn.udesk.api.UdeskAPI.chatUser = null;
		Activity a = tapCourse(1);
		a.findViewById(R.id.course_zixun).performClick();
		assertSame(UserInfo.getInstance(), cn.udesk.api.UdeskAPI.chatUser);
	}

	@Test
	public void payBarFillsThePendingOrderAndOpensPayment() throws Exception {
		logIn();
		Activity a = tapCourse(1);
		a.findViewById(R.id.course_pay).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(OrderActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(1, i.getShortExtra("KEY", (short) 0));
		assertEquals(999.0, OrderActionManager.getInstance().pendingOrder.getPayPrice(), 0.001);
		assertEquals(1, OrderActionManager.getInstance().pendingOrder.getCourseInfo().getCourseId());
	}

	@Test
	public void loggedOutTapsAskToLogInAndUnboughtLessonsStayLocked() throws Exception {
		// Logs out.
		UserInfo.getInstance().reset(RuntimeEnvironment.getApplication());
		Activity a = tapCourse(1);
		tapRow(directory(a), 0);
		assertEquals(AccountActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.course_pay).performClick();
		assertEquals(AccountActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		logIn();
		a = tapCourse(1);
		ListView list = directory(a);
		// Cleared so that the assertNull below proves taps on unbought lessons set no live URL.
		CourseSelector.getInstance().liveRoomUrl = null;
		tapRow(list, 0);
		tapRow(list, 1);
		assertNull(shadowOf(a).getNextStartedActivity());
		assertNull(CourseSelector.getInstance().liveRoomUrl);
		View audio = row(list, 3);
		audio.findViewById(R.id.course_tv_download).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast(string(R.string.know_hint_audio_not_free)));

		View live = row(list, 0);
		live.findViewById(R.id.course_tv_document).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast(string(R.string.course_hint_buy)));
	}

	@Test
	public void endedLiveWithoutPlaybackOffersTheServiceChat() throws Exception {
		logIn();
		server.userByPhone("13800000000").boughtCourses.add(1L);
		FragmentActivity a = (FragmentActivity) tapCourse(1);
		tapRow(directory(a), 2);
		assertNull(shadowOf(a).getNextStartedActivity());
		// The dialog is a child fragment of the detail fragment, not of the activity.
		android.support.v4.app.Fragment detail = a.getSupportFragmentManager().findFragmentById(android.R.id.content);
		boolean dialog = false;
		for (android.support.v4.app.Fragment f : detail.getChildFragmentManager().getFragments())
			dialog |= f instanceof com.belrefen.common.base.ConfirmDialogFragment;
		assertTrue(dialog);
	}

	@Test
	public void boughtAudioLessonDownloadsThenPlaysDecryptedFromTheFile() throws Exception {
		logIn();
		server.userByPhone("13800000000").boughtCourses.add(1L);
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
				android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
		// The shadow player can prepare a source only with media info: 20000 ms long, prepared at
		// once.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(20000, 0));
		View audio = row(directory(tapCourse(1)), 3);
		audio.findViewById(R.id.course_tv_download).performClick(); // getKIV, then DownloadManager
		com.belrefen.Until.until(() -> string(R.string.gen_yet_download).equals(text(audio, R.id.course_tv_download)));
		DownloadInfo d = DownloadManager.getInstance().getDb().selector(DownloadInfo.class).where("audioId", "=", 7001).findFirst();
		// State 2 is the finished download in these tests.
		assertEquals(2, d.getState());
		assertEquals(1, d.getCourseId());

		audio.findViewById(R.id.media_iv_play).performClick(); // getKIV again, then the file through the media server
		com.belrefen.Until.until(() -> AudioPlayerController.getInstance().isPlaying());
		assertEquals(d.getFileSavePath(), AudioPlayerController.getSharedState().sourceUrl);
		// What the media server streams equals the plain audio, so the file on disk is served
		// decrypted.
		try (java.io.InputStream in = new java.net.URL(UrlDecoder.decode(0)).openStream()) {
			assertArrayEquals(Media.wav("7001.mp3"), in.readAllBytes());
		} finally {
			// In finally so a failed assertion does not leave the player and its server running
			// into later tests.
			VideoPlayManager.getInstance().stop(); // releases the player and its media server
		}
	}
}
