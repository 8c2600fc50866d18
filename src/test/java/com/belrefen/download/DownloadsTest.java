package com.belrefen.download;

import static org.junit.Assert.*;
import static com.belrefen.course.fragment.CourseJobsTest.directory;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belrefen.ServerTest;
import com.belrefen.account.UserInfo;
import com.belrefen.course.fragment.CourseJobsTest;
import com.belrefen.course.manager.CourseSelector;
import com.belrefen.download.model.DownloadInfo;
import com.belrefen.home.main.AudioPlayerController;
import com.belrefen.home.request.HomeIndexRequest;
import com.belrefen.knowledge.model.KnowledgeAudio;
import com.belrefen.media.pdf.PDFReaderActivity;
import com.belrefen.util.cache.SubjectCache;
import com.sylera.snail.cpa.AccountActivity;
import com.sylera.snail.cpa.CourseDownloadActivity;
import com.sylera.snail.cpa.MainActivity;
import com.sylera.snail.cpa.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.Media;

public class DownloadsTest extends ServerTest {

	/**
	 * Up to 400 rounds of a 25 ms sleep plus 100 ms of looper time. Downloads run on their own
	 * threads and post back to the main looper.
	 */
	private static void until(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 400 && !cond.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// Fails here when rounds ran out.
		assertTrue(cond.getAsBoolean());
	}

	/** A knowledge-point audio row as DownloadTaskCreator makes it, saved for the given students in the given state. */
	private static DownloadInfo row(String name, String students, int state) throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// Both ids are the low 16 bits of the name's hash, 0 to 65535. So the same name always
		// gives the same ids, and two names may share them.
		DownloadInfo d = new DownloadInfo(0, name.hashCode() & 0xffff, 3, "http://" + Media.AUDIO_HOST + "/kp/" + name, "audio_" + name,
				"Part " + name, new File(c.getFilesDir(), "audio_" + name).getPath(), 1, 37, "Accounting", "", "", "", true, true);
		d.setKnowledgeId(name.hashCode() & 0xffff);
		// The key comes from the media stubs, so the served file can be decrypted.
		d.setKeyIv(Media.audioKey(name));
		// A comma-separated list of student ids.
		d.setStudentIds(students);
		d.setState(state);
		// Saving sets the record id on d, which later lookups by id use.
		DownloadManager.getInstance().getDb().saveBindingId(d);
		return d;
	}

	@org.junit.Before
	public void emptyDownloadDb() throws Exception {
		DownloadManager.getInstance().getDb().delete(DownloadInfo.class); // the manager and its db outlive a test
	}

	private static Activity openMyDownloadsFromMine() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onViewEvent(null, 4); // the Mine tab
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.mine_my_download).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		// Null when the tap started nothing, so the caller's instanceof check fails.
		if (next == null) return null;
		if (next.getComponent().getClassName().equals(AccountActivity.class.getName()))
			return Robolectric.buildActivity(AccountActivity.class, next).setup().get();
		return Robolectric.buildActivity(CourseDownloadActivity.class, next).setup().get();
	}

	private static RecyclerView loadingList(Activity a) {
		return (RecyclerView) a.findViewById(R.id.down_fm_loading).findViewById(R.id.gen_recyclerview);
	}

	private static void onWifi() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
	}

	/** Lays the list out and returns its first row. */
	private static View firstRow(RecyclerView list) {
		// A RecyclerView has no child views until it is measured and laid out.
		list.measure(1000, 2000);
		list.layout(0, 0, 1000, 2000);
		return list.getChildAt(0);
	}

	/** Edit, tick the first row, delete, confirm. */
	private static void editAndDeleteFirstRow(Activity a, RecyclerView list) {
		a.findViewById(R.id.gen_btn_topright).performClick();
		firstRow(list).performClick();
		// In edit mode a tap on a row ticks it.
		assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.down_cb_selecte)).isChecked());
		a.findViewById(R.id.btn_delete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(com.belrefen.common.R.id.dialog_confirm).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void myDownloadsFromMineShowsOnlyTheStudentsRowsOrAsksToLogIn() throws Exception {
		UserInfo.getInstance().reset(RuntimeEnvironment.getApplication());
		assertTrue(openMyDownloadsFromMine() instanceof AccountActivity);

		logIn(); // student 2001
		// Rows in states 3 and 4 belong to the loading list.
		row("mine.mp3", "2001", 3);
		row("theirs.mp3", "2002", 3);
		// The student is matched as an entry of the list, wherever it stands.
		row("shared.mp3", "2002,2001", 4);
		Activity a = openMyDownloadsFromMine();
		assertTrue(a instanceof CourseDownloadActivity);
		// "theirs" belongs to another student and is not shown.
		assertEquals(2, loadingList(a).getAdapter().getItemCount());
	}

	@Test
	public void aDownloadOfAStudentWhoseIdHoldsTheStudentsIsNotTheirs() throws Exception {
		logIn(); // student 2001
		// "12001" holds "2001" as text but not as an entry, so the row is not this student's.
		DownloadInfo d = row("kp6.mp3", "12001", 2);
		// The file exists, so only the student check can make isDownloaded false.
		Files.write(new File(d.getFileSavePath()).toPath(), new byte[] {1});
		assertFalse(DownloadManager.getInstance().isDownloaded(new KnowledgeAudio(new JSONObject().put("free_url", d.getDownloadUrl()))));
		DownloadManager.getInstance().prepareDownload(d, null); // the student downloads the same point
		// Taking the same point appends the student with a comma and keeps the other one.
		assertEquals("12001,2001", d.getStudentIds());
	}

	@Test
	public void myDownloadsOutlivesItsRecreation() throws Exception {
		logIn();
		row("kp5.mp3", "2001", 3);
		ActivityController<CourseDownloadActivity> c = Robolectric.buildActivity(CourseDownloadActivity.class, new Intent().putExtra("KEY", (short) 8)).setup();
		c.recreate(); // as after a rotation: the screen and its fragments come back from the saved state
		assertEquals(1, loadingList(c.get()).getAdapter().getItemCount());
	}

	@Test
	public void downloadingRowResumesOnWifiAndMovesToDownloadedWhenDone() throws Exception {
		logIn();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		DownloadInfo paused = row("kp7.mp3", "2001", 3);
		Activity a = Robolectric.buildActivity(CourseDownloadActivity.class, new Intent().putExtra("KEY", (short) 8)).setup().get();
		RecyclerView list = loadingList(a);
		list.measure(1000, 2000);
		list.layout(0, 0, 1000, 2000);
		list.getChildAt(0).findViewById(R.id.down_iv_down_status).performClick(); // resume
		// The row leaves the loading list once the download ends.
		until(() -> list.getAdapter().getItemCount() == 0);
		List<DownloadInfo> rows = DownloadManager.getInstance().getDb().selector(DownloadInfo.class).findAll();
		assertEquals(1, rows.size());
		assertEquals(2, rows.get(0).getState());
		byte[] got = Files.readAllBytes(new File(paused.getFileSavePath()).toPath());
		// The saved file equals what the URL serves, byte for byte.
		try (InputStream in = new URL(paused.getDownloadUrl()).openStream()) {
			assertArrayEquals(in.readAllBytes(), got);
		}
	}

	@Test
	public void downloadedLessonsHandoutDownloadsThenOpens() throws Exception {
		logIn();
		onWifi();
		server.userByPhone("13800000000").boughtCourses.add(4L); // the free course, taken
		HomeIndexRequest home = run(new HomeIndexRequest(c -> {}, 37, (short) 512));
		SubjectCache.saveSubjects(RuntimeEnvironment.getApplication(), home.getSubjectListJson()); // as the home page keeps them
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		CourseSelector.getInstance().openCourse(home.getThisStudyList().get(0), from); // the home page's free course row
		View lesson = CourseJobsTest.row(directory(CourseJobsTest.next(from)), 2); // its audio lesson with a handout
		lesson.findViewById(R.id.course_tv_download).performClick();
		until(() -> {
			// The selector may throw before the table exists. That counts as not done yet.
			try {
				DownloadInfo d = DownloadManager.getInstance().getDb().selector(DownloadInfo.class).where("audioId", "=", 7003).findFirst();
				return d != null && d.getState() == 2;
			} catch (Exception e) { return false; }
		});

		Activity a = Robolectric.buildActivity(CourseDownloadActivity.class, new Intent().putExtra("KEY", (short) 8)).setup().get();
		View yet = a.findViewById(R.id.down_fm_yet_down);
		((android.support.design.widget.TabLayout) yet.findViewById(R.id.down_tab_audio_type)).getTabAt(1).select(); // course audio
		firstRow((RecyclerView) yet.findViewById(R.id.gen_recyclerview)).findViewById(R.id.course_tv_document).performClick(); // 讲义
		until(() -> shadowOf(a).peekNextStartedActivity() != null);
		Activity reader = Robolectric.buildActivity(PDFReaderActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		assertEquals("第三讲 公司法（音频）", ((TextView) reader.findViewById(R.id.pdf_tv_title)).getText().toString());
	}

	@Test
	public void downloadedAudioPerSubjectPlaysAndDeletes() throws Exception {
		java.util.List<Integer> seen = server.userByPhone("13800000000").seeSubjectIds;
		// Added only when absent, since the server's user outlives the test.
		if (!seen.contains(38)) seen.add(38); // the student follows Accounting and Audit
		logIn();
		onWifi();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(20000, 0));
		DownloadInfo point = row("kp9.mp3", "2001", 2);
		// The served bytes become the downloaded file, so playing finds a file.
		try (InputStream in = new URL(point.getDownloadUrl()).openStream()) {
			Files.write(new File(point.getFileSavePath()).toPath(), in.readAllBytes());
		}
		DownloadInfo lesson = new DownloadInfo(5, 51, 2, "http://" + Media.AUDIO_HOST + "/c/lesson51.mp3", "audio_lesson51.mp3", "Lesson 51",
				new File(RuntimeEnvironment.getApplication().getFilesDir(), "audio_lesson51.mp3").getPath(), 1, 38, "Audit", "T", "", "", true, true);
		lesson.setStudentIds("2001");
		lesson.setState(2);
		DownloadManager.getInstance().getDb().saveBindingId(lesson);

		Activity a = Robolectric.buildActivity(CourseDownloadActivity.class, new Intent().putExtra("KEY", (short) 8)).setup().get();
		View yet = a.findViewById(R.id.down_fm_yet_down);
		RecyclerView list = (RecyclerView) yet.findViewById(R.id.gen_recyclerview);
		assertEquals(1, list.getAdapter().getItemCount()); // knowledge audio of the default subject, 37
		firstRow(list).findViewById(R.id.media_iv_play).performClick();
		until(() -> AudioPlayerController.getInstance().isPlaying());

		((android.support.design.widget.TabLayout) yet.findViewById(R.id.down_tab_audio_type)).getTabAt(1).select();
		// Switching tabs filters the same list in place.
		assertEquals(0, list.getAdapter().getItemCount()); // no course audio in subject 37
		((android.support.design.widget.TabLayout) yet.findViewById(R.id.down_tab_subjects)).getTabAt(1).select(); // subject 38
		assertEquals(1, list.getAdapter().getItemCount());

		editAndDeleteFirstRow(a, list);
		assertEquals(0, list.getAdapter().getItemCount());
		// Only the lesson row is deleted. The knowledge row in subject 37 stays.
		assertEquals(1, DownloadManager.getInstance().getDb().selector(DownloadInfo.class).findAll().size());
		// Deleting ends edit mode, and the button reads edit again.
		assertEquals(a.getString(R.string.down_edit), ((TextView) a.findViewById(R.id.gen_btn_topright)).getText().toString());
	}

	@Test
	public void downloadingRowPausesThenIsDeleted() throws Exception {
		logIn();
		onWifi();
		DownloadInfo task = row("kp8.mp3", "2001", 3);
		Activity a = openMyDownloadsFromMine();
		((RadioButton) a.findViewById(R.id.rb_downloading)).setChecked(true);
		RecyclerView list = loadingList(a);
		View status = firstRow(list).findViewById(R.id.down_iv_down_status);
		// Resume, then pause at once. The wait below checks that the saved state is back to 3.
		status.performClick(); // resume
		status.performClick(); // pause
		until(() -> {
			try {
				return DownloadManager.getInstance().getDb().findById(DownloadInfo.class, task.getRecordId()).getState() == 3;
			} catch (Exception e) { return false; }
		});
		assertEquals(1, list.getAdapter().getItemCount());

		editAndDeleteFirstRow(a, list);
		assertEquals(0, list.getAdapter().getItemCount());
		assertNull(DownloadManager.getInstance().getDb().selector(DownloadInfo.class).findFirst());
		assertFalse(new File(task.getFileSavePath()).exists());
		// Deleting removes both the file and its partial .tmp.
		assertFalse(new File(task.getFileSavePath() + ".tmp").exists());
	}
}
