package com.belrefen.knowledge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belrefen.ServerTest;
import com.belrefen.account.UserInfo;
import com.belrefen.common.adapter.ItemViewHolder;
import com.belrefen.common.ui.OpenImageWebView;
import com.belrefen.course.manager.CourseSelector;
import com.belrefen.course.manager.ShareHelper;
import com.belrefen.download.DownloadManager;
import com.belrefen.download.model.AudioDownInfo;
import com.belrefen.download.model.DownloadInfo;
import com.belrefen.knowledge.db.KnowledgePointDao;
import com.belrefen.knowledge.list.DownloadTaskCreator;
import com.belrefen.knowledge.list.KnowledgeFilter;
import com.belrefen.knowledge.list.ResourceDownloader;
import com.belrefen.knowledge.model.KnowledgeItem;
import com.belrefen.knowledge.request.CategoryInfoRequest;
import com.belrefen.knowledge.request.KnowledgeListRequest;
import com.belrefen.media.decoder.MediaServerRunner;
import com.belrefen.media.player.PlaySource;
import com.belrefen.util.ui.listener.UiEventListener;
import com.sylera.snail.cpa.CourseActivity;
import com.sylera.snail.cpa.CpaApplication;
import com.sylera.snail.cpa.CustomDialogActivity;
import com.sylera.snail.cpa.R;
import com.sylera.snail.cpa.ZoomImageActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

public class KnowledgeTest extends ServerTest {
	/**
	 * Every event the recorder has seen, oldest first.
	 */
	private final List<Object[]> events = new ArrayList<>();
	/**
	 * Stores each event as one array with the id at index 0 and the data after it. For example, id
	 * 133 with two strings gives a length-3 array.
	 */
	private final UiEventListener recorder = (id, data) -> {
		Object[] e = Arrays.copyOf(new Object[] {id}, data.length + 1);
		System.arraycopy(data, 0, e, 1, data.length);
		events.add(e);
	};

	@Before
	public void newUserOnWifi() {
		Context app = RuntimeEnvironment.getApplication();
		UserInfo.getInstance().reset(app);
		server.userByPhone("13800000000").boughtCourses.clear();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
				.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Idles the main looper until the condition holds (requests run on their own threads). */
	private static void until(BooleanSupplier done) throws InterruptedException {
		// 500 rounds with a 20 ms sleep bound the wait to roughly 10 s, plus idling time.
		for (int i = 0; i < 500; i++) {
			// Idle first, so results posted by request threads are handled before the check.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/**
	 * The intent's extras are kept; its target is always replaced by CourseActivity and the code
	 * is set as a short "KEY".
	 */
	private static Activity open(int code, Intent intent) {
		intent.setClass(RuntimeEnvironment.getApplication(), CourseActivity.class).putExtra("KEY", (short) code);
		return Robolectric.buildActivity(CourseActivity.class, intent).setup().get();
	}

	private static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** Binds row i of a list and returns its view holder, as the RecyclerView does. */
	private static ItemViewHolder row(RecyclerView list, int i) {
		RecyclerView.Adapter a = list.getAdapter();
		// Going through createViewHolder and bindViewHolder sets the adapter's listeners as a real
		// bind would.
		ItemViewHolder h = (ItemViewHolder) a.createViewHolder(list, a.getItemViewType(i));
		a.bindViewHolder(h, i);
		return h;
	}

	/**
	 * Only the category id is set; every other field keeps its default.
	 */
	private static KnowledgeItem point(long id) {
		KnowledgeItem item = new KnowledgeItem();
		item.setCategoryId(id);
		return item;
	}

	@Test
	public void listsPointsBySubjectAndCategoryAndOpensOne() throws Exception {
		Activity a = open(606, new Intent());
		RecyclerView list = a.findViewById(R.id.recyclerview_knowledge_list);
		TabLayout categories = a.findViewById(R.id.knowledge_category_tab_layout);
		// The list and the category tabs load separately, so wait for both.
		until(() -> list.getAdapter().getItemCount() == 5 && categories.getTabCount() == 3);
		assertEquals(1, ((TabLayout) a.findViewById(R.id.knowledge_tab_layout)).getTabCount()); // a new user sees 会计
		categories.getTabAt(2).select(); // "资产": points 2, 3, 6
		until(() -> list.getAdapter().getItemCount() == 3);
		row(list, 1).itemView.performClick();
		Intent detail = next(a);
		// The detail screen is started by code alone; it takes its item from the global map entry
		// checked next.
		assertEquals(609, detail.getShortExtra("KEY", (short) 0));
		assertEquals("固定资产", ((KnowledgeItem) CpaApplication.getInstance().getGlobalMap().get("knowledge_details")).getTitle());
	}

	@Test
	public void listPagesAndCollectionsArePerUser() throws Exception {
		// Page 2 holds a single point and page 3 none, so a null result marks the end of the list.
		KnowledgeListRequest page2 = run(new KnowledgeListRequest(c -> {}, 37, 0, 2, (short) 1));
		assertEquals(1, page2.getResult().size());
		assertEquals("租赁", page2.getResult().get(0).getTitle());
		assertNull(run(new KnowledgeListRequest(c -> {}, 37, 0, 3, (short) 1)).getResult());
		logIn();
		// The detail screen reads its item from "knowledge_details", which must be set before the
		// screen opens.
		CpaApplication.getInstance().getGlobalMap().put("knowledge_details", point(1));
		Activity d = open(609, new Intent());
		// The bottom bar appears once details load; 0 is View.VISIBLE.
		until(() -> d.findViewById(R.id.know_details_bottom_group).getVisibility() == 0);
		d.findViewById(R.id.know_tv_sign).performClick();
		// The collect button is disabled while its request runs, so enabled again means the
		// request finished.
		until(() -> d.findViewById(R.id.know_tv_sign).isEnabled());
		assertEquals(d.getString(R.string.know_yet_collect), ((TextView) d.findViewById(R.id.know_tv_sign)).getText().toString());
		KnowledgeListRequest mine = run(new KnowledgeListRequest(c -> {}, 37, 1, 1, (short) 1));
		assertFalse(mine.getResult().get(0).isNotLiked());
		// After logout the same point shows as not liked, so collected marks are kept per user.
		UserInfo.getInstance().reset(d);
		assertTrue(run(new KnowledgeListRequest(c -> {}, 37, 1, 1, (short) 1)).getResult().get(0).isNotLiked());
	}

	@Test
	public void popularSearchShowsHotTagsAndHistoryAndOpensOne() throws Exception {
		Activity a = open(608, new Intent());
		ViewGroup hot = a.findViewById(R.id.autoWrapLayout);
		until(() -> hot.getChildCount() == 2);
		TextView tag = (TextView) hot.getChildAt(0);
		tag.performClick();
		assertEquals(609, next(a).getShortExtra("KEY", (short) 0));
		// Reopening the search screen shows the tapped tag once in the history.
		Activity again = open(608, new Intent());
		ViewGroup history = again.findViewById(R.id.know_history_search_group);
		assertEquals(1, history.getChildCount());
		assertEquals(tag.getText().toString(), ((TextView) history.getChildAt(0)).getText().toString());
	}

	@Test
	public void hotSearchesCountSearchesAndHistoryKeepsEachPointOnce() throws Exception {
		// Three searches for point 2 against one for point 3 put point 2 first among the hot tags.
		for (int i = 0; i < 3; i++) run(new CategoryInfoRequest(c -> {}, (short) 1, point(2), "search"));
		run(new CategoryInfoRequest(c -> {}, (short) 1, point(3), ""));
		Activity a = open(608, new Intent());
		ViewGroup hot = a.findViewById(R.id.autoWrapLayout);
		until(() -> hot.getChildCount() == 2);
		assertEquals("存货计价", ((TextView) hot.getChildAt(0)).getText().toString());
		KnowledgePointDao dao = new KnowledgePointDao(a);
		// Start from an empty table, so the count reflects only the two inserts below.
		dao.recreateTable();
		KnowledgeItem p = point(5);
		p.setTitle("借款费用");
		dao.insertIfAbsent(p);
		dao.insertIfAbsent(p);
		dao.loadAll();
		assertEquals(1, dao.getKnowledgePoints().size());
		// Cleaning history empties the stored table, as a fresh DAO then sees.
		a.findViewById(R.id.know_tv_clean_history).performClick();
		KnowledgePointDao after = new KnowledgePointDao(a);
		after.loadAll();
		assertEquals(0, after.getKnowledgePoints().size());
	}

	@Test
	public void searchesOfflineByCharactersAndPinyinInitials() throws Exception {
		Activity a = open(607, new Intent());
		RecyclerView list = a.findViewById(R.id.knowledge_search_recyclerview);
		EditText input = a.findViewById(com.belrefen.common.R.id.knowledge_search_edittext);
		// Offline search needs the data file for subject 37, which may land in either internal or
		// external files.
		until(() -> new java.io.File(a.getFilesDir(), "knowledge/37").exists() || new java.io.File(a.getExternalFilesDir(null), "knowledge/37").exists());
		shadowOf(Looper.getMainLooper()).idle();
		input.setText("srqr");
		until(() -> list.getAdapter().getItemCount() == 1);
		row(list, 0).itemView.performClick();
		Intent detail = next(a);
		assertEquals("search", detail.getStringExtra("knowledge_from"));
		assertEquals("收入确认", ((KnowledgeItem) CpaApplication.getInstance().getGlobalMap().get("knowledge_details")).getTitle());
		input.setText("xyz");
		until(() -> list.getAdapter().getItemCount() == 0);
	}

	@Test
	public void filterMatchesTitlesAndPinyinInitialsOfTitleAndSubject() throws Exception {
		List<KnowledgeItem> items = new ArrayList<>();
		for (String[] t : new String[][] {{"收入确认", "会计"}, {"存货计价", "会计"}, {"审计证据", "审计"}}) {
			KnowledgeItem i = new KnowledgeItem();
			i.setTitle(t[0]);
			i.setSubjectName(t[1]);
			items.add(i);
		}
		KnowledgeFilter f = new KnowledgeFilter(items, recorder);
		assertEquals(2, filter(f, "kj")); // 会 = kuai
		assertEquals(2, filter(f, "HJ")); // 会 = hui, any case
		assertEquals(1, filter(f, "chjj"));
		assertEquals(1, filter(f, "证据"));
		assertEquals(0, filter(f, "zz"));
	}

	/**
	 * Clears old events first, so only this filter's result is read. The matched list sits at
	 * index 1 of the first event.
	 */
	private int filter(KnowledgeFilter f, String s) throws Exception {
		events.clear();
		f.filter(s);
		// Filtering reports back asynchronously.
		until(() -> !events.isEmpty());
		return ((List<?>) events.get(0)[1]).size();
	}

	@Test
	public void detailShowsContentCoursesCollectAndShare() throws Exception {
		CpaApplication.getInstance().getGlobalMap().put("knowledge_details", point(1));
		Activity a = open(609, new Intent());
		RecyclerView courses = a.findViewById(R.id.know_rv_recommend_course);
		until(() -> courses.getAdapter().getItemCount() == 1);
		assertEquals("会", ((TextView) a.findViewById(R.id.know_tv_subject)).getText().toString());
		assertEquals(a.getString(R.string.know_txt_premissions_open), ((TextView) a.findViewById(R.id.know_tv_recommend_course)).getText().toString());
		OpenImageWebView web = a.findViewById(R.id.knowledge_webview);
		assertEquals("http://knowledge.learn-app.example/content/1.html", shadowOf(web).getLastLoadedUrl());
		row(courses, 0).itemView.performClick();
		assertEquals(300, next(a).getShortExtra("KEY", (short) 0));
		assertEquals(1, CourseSelector.getInstance().getCourse().getCourseId());
		a.findViewById(R.id.know_tv_sign).performClick(); // logged out: login first
		assertEquals(1, next(a).getShortExtra("KEY", (short) 0));
		a.findViewById(R.id.know_tv_share).performClick();
		Intent share = next(a);
		assertEquals(CustomDialogActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("http://knowledge.learn-app.example/content/1.html", ShareHelper.getInstance().shareUrl);
		((OpenImageWebView.WebClickListener) ((CourseActivity) a).getSupportFragmentManager().getFragments().get(0))
				.onImageClick(web, 0, new ArrayList<>(Arrays.asList("http://knowledge.learn-app.example/img/1.png")));
		assertEquals(ZoomImageActivity.class.getName(), next(a).getComponent().getClassName());
	}

	/** Streams the audio of point 1 with ResourceDownloader and returns what the media server plays of it. */
	private byte[] play() throws Exception {
		KnowledgeListRequest r = run(new KnowledgeListRequest(c -> {}, 37, 1, 1, (short) 1));
		events.clear();
		new ResourceDownloader(recorder).download(r.getResult().get(0).getAudio());
		// Events with id 135 are skipped; the last event with any other id decides the outcome.
		until(() -> !events.isEmpty() && (short) events.get(events.size() - 1)[0] != 135);
		Object[] e = events.get(events.size() - 1);
		if ((short) e[0] == 133) return serve((String) e[1], (String) e[2]); // cached: played from the file
		// A streamed result carries an AudioDownInfo with the file path and the key plus IV.
		AudioDownInfo got = (AudioDownInfo) e[1];
		return serve(got.getFilePath(), got.getKeyIv());
	}

	/**
	 * keyIv holds a 16-char key followed by the IV; a 48-char value gives a 32-char IV. A string
	 * shorter than 16 chars throws.
	 */
	private static byte[] serve(String path, String keyIv) throws Exception {
		PlaySource ps = new PlaySource();
		ps.sourceUrl = path;
		ps.needsProxy = true;
		ps.mediaType = 1;
		ps.audioKey = keyIv.substring(0, 16);
		ps.audioIv = keyIv.substring(16);
		// The media server serves the decrypted source at UrlDecoder.decode(0). It is shut down in
		// finally so a failed read does not leave it running.
		MediaServerRunner media = new MediaServerRunner(ps);
		try (InputStream in = new URL(com.belrefen.media.decoder.UrlDecoder.decode(0)).openStream()) {
			return in.readAllBytes();
		} finally {
			media.shutdown();
		}
	}

	@Test
	public void playsTheFullAudioOnlyToWhoBoughtItElseTheFreeClip() throws Exception {
		assertEquals(8044, play().length); // logged out: the 1 s clip
		logIn();
		assertEquals(8044, play().length); // not bought: getKIV refuses, the clip
		server.userByPhone("13800000000").boughtCourses.add(1L);
		byte[] full = play();
		// The full audio is 8000 bytes longer than the 8044-byte clip.
		assertEquals(16044, full.length);
		assertEquals("RIFF", new String(full, 0, 4, "US-ASCII"));
	}

	@Test
	public void downloadsAPointsAudioThenPlaysItFromTheFile() throws Exception {
		logIn();
		server.userByPhone("13800000000").boughtCourses.add(1L);
		KnowledgeItem item = run(new KnowledgeListRequest(c -> {}, 37, 2, 1, (short) 1)).getResult().get(1); // 固定资产
		events.clear();
		DownloadTaskCreator creator = new DownloadTaskCreator(recorder, 37, "会计");
		creator.setParentId(item.getCategoryId());
		creator.startTask(item.getAudio(), item.getTags());
		// Wait until the most recent event has id 9.
		until(() -> !events.isEmpty() && (short) events.get(events.size() - 1)[0] == 9);
		DownloadInfo done = DownloadManager.getInstance().getDb().selector(DownloadInfo.class).where("audioId", "=", 103).findFirst();
		assertEquals(2, done.getState());
		events.clear();
		new ResourceDownloader(recorder).download(item.getAudio());
		until(() -> !events.isEmpty());
		// With the file already downloaded, the first event is 133 with the saved path rather than
		// a stream.
		assertEquals(133, (short) events.get(0)[0]);
		assertEquals(done.getFileSavePath(), events.get(0)[1]);
		assertEquals(16044, serve((String) events.get(0)[1], (String) events.get(0)[2]).length);
	}

	/** Taps play twice on mobile data in the detail and the list, cancelling the prompt each time: it is asked again. */
	@Test
	public void cancellingTheMobileDataPromptLetsPlayBeTappedAgain() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
				.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		CpaApplication.getInstance().getGlobalMap().put("knowledge_details", point(2));
		Activity d = open(609, new Intent());
		until(() -> d.findViewById(R.id.know_details_bottom_group).getVisibility() == 0);
		Activity l = open(606, new Intent());
		RecyclerView list = l.findViewById(R.id.recyclerview_knowledge_list);
		until(() -> list.getAdapter().getItemCount() == 5);
		android.view.View play = row(list, 1).findView(R.id.media_iv_play); // 存货计价
		// Rounds 0 and 1 tap the detail screen's button, rounds 2 and 3 the list row's. The second
		// tap on each proves that cancelling left play tappable.
		for (int i = 0; i < 4; i++) {
			Activity a = i < 2 ? d : l;
			(i < 2 ? a.findViewById(R.id.media_iv_play) : play).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			android.support.v4.app.DialogFragment prompt = (android.support.v4.app.DialogFragment) ((CourseActivity) a)
					.getSupportFragmentManager().findFragmentByTag("ConfirmDialogFragment");
			assertNotNull("prompt " + i, prompt);
			prompt.getView().findViewById(com.belrefen.common.R.id.dialog_cancel).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void playingAPointShowsTheFloatingPlayer() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(20000, 0));
		CpaApplication.getInstance().getGlobalMap().put("knowledge_details", point(1));
		Activity a = open(609, new Intent());
		until(() -> a.findViewById(R.id.know_details_bottom_group).getVisibility() == 0);
		assertFalse(com.belrefen.home.main.FloatPlayerWindow.getInstance().isShowing());
		a.findViewById(R.id.media_iv_play).performClick(); // logged out: the free clip
		com.belrefen.Until.until(() -> com.belrefen.home.main.FloatPlayerWindow.getInstance().isShowing()); // the player starts on a delay
		TextView name = null;
		// The floating player is a window view, found by having both its play and close controls.
		for (android.view.View v : ((ShadowWindowManagerImpl) Shadow.extract(a.getSystemService(Context.WINDOW_SERVICE))).getViews())
			if (v.findViewById(R.id.media_rl_play) != null && v.findViewById(R.id.media_iv_close) != null) name = v.findViewById(R.id.media_tv_name);
		// Stopped before asserting, so a failing assertion does not leave the player and its
		// server running.
		com.belrefen.media.ctrl.VideoPlayManager.getInstance().stop(); // releases the player and its media server
		assertEquals("收入确认讲解", name.getText().toString());
	}
}
