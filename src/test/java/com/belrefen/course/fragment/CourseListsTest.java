package com.belrefen.course.fragment;

import static android.os.Looper.getMainLooper;
import static com.belrefen.course.fragment.CourseJobsTest.next;
import static com.belrefen.course.fragment.CourseJobsTest.settle;
import static com.belrefen.course.fragment.CourseJobsTest.string;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.belrefen.ServerTest;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.CryptoUtil;
import com.belrefen.course.manager.CourseSelector;
import com.belrefen.course.request.CourseInfoRequest;
import com.belrefen.home.entity.CourseInfo;
import com.belrefen.home.main.HomeItemAdapter;
import com.belrefen.pay.util.CipherKeys;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.sylera.snail.cpa.CourseActivity;
import com.sylera.snail.cpa.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The course lists (a pack's courses, Home's "look all") and the keys of the live URLs. */
public class CourseListsTest extends ServerTest {

	@After
	public void forget() {
		server.userByPhone("13800000000").boughtCourses.clear();
	}

	/**
	 * The course is given as JSON as a list holds it. With is_big 1 the tap opens the pack's
	 * course list.
	 */
	private static Activity openFromList(String course) throws Exception {
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		CourseSelector.getInstance().openCourse(new CourseInfo(new JSONObject(course)), from);
		return next(from);
	}

	private static FreeCourseFragment lookAll(int subjectId, int type) throws Exception {
		// subjectId and course_type choose the list. Types 1, 2 and 3 are the good, free and
		// system lists.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CourseActivity.class)
				.putExtra("KEY", (short) 621).putExtra("subjectId", subjectId).putExtra("course_type", type);
		FragmentActivity a = Robolectric.buildActivity(CourseActivity.class, i).setup().get();
		settle();
		return (FreeCourseFragment) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	private static String names(FreeCourseFragment f) {
		HomeItemAdapter adapter = (HomeItemAdapter) ((android.support.v7.widget.RecyclerView) f.getView().findViewById(R.id.free_Course_list_rv)).getAdapter();
		StringBuilder b = new StringBuilder();
		// Footer rows are left out so only courses are named.
		for (int i = 0; i < adapter.getItemCount() - adapter.getFooterCount(); i++)
			b.append(((CourseInfo) adapter.getItem(i)).getName()).append(';');
		return b.toString();
	}

	private static void loadMore(FreeCourseFragment f) throws Exception {
		f.onLoadmore((SmartRefreshLayout) f.getView().findViewById(R.id.gen_empty_refresh_layout));
		settle();
	}

	@Test
	public void packCourseListsItsCoursesAndOpensOne() throws Exception {
		logIn();
		Activity a = openFromList("{\"course_id\":6,\"is_big\":1}");
		ListView list = (ListView) a.findViewById(R.id.gen_empty_data_container);
		// Pack 6 lists three courses, and item 1 is course 2.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("CPA 审计冲刺班", ((CourseInfo) list.getAdapter().getItem(1)).getName());
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent i = shadowOf(a).getNextStartedActivity();
		// The tap selects the course in CourseSelector before the detail screen starts.
		assertEquals(300, i.getShortExtra("KEY", (short) 0));
		assertEquals(2, CourseSelector.getInstance().getCourse().getCourseId());
	}

	@Test
	public void lookAllPagesTheGoodFreeAndSystemLists() throws Exception {
		FreeCourseFragment good = lookAll(37, 1);
		// The first page holds three courses, the second two more.
		assertEquals("CPA 会计精讲班;CPA 审计冲刺班;税法基础班;", names(good));
		loadMore(good);
		assertEquals("CPA 会计精讲班;CPA 审计冲刺班;税法基础班;CPA 全科套餐;财务成本管理精讲班;", names(good));
		assertEquals(string(R.string.home_good_course), CourseJobsTest.text(good.getView(), R.id.titleText));

		assertEquals("经济法免费课;", names(lookAll(37, 2)));
		assertEquals("CPA 全科系统班;", names(lookAll(37, 3)));
	}

	@Test
	public void pagesEndAndEmptyListsShowTheEmptyState() throws Exception {
		FreeCourseFragment good = lookAll(37, 1);
		loadMore(good);
		// A third load brings nothing, and the list stays at five.
		loadMore(good);
		assertEquals(5, names(good).split(";").length);
		// Subject 99 has no system courses.
		FreeCourseFragment none = lookAll(99, 3);
		assertEquals("", names(none));

		Activity pack = openFromList("{\"course_id\":3,\"is_big\":1}");
		ListView list = (ListView) pack.findViewById(R.id.gen_empty_data_container);
		// An empty pack shows a footer row and a toast.
		assertEquals(1, list.getFooterViewsCount());
		assertTrue(ShadowToast.showedToast("该套餐暂无课程"));
	}

	@Test
	public void liveUrlsGoToBuyersAndOpenOnlyUnderTheirRequestsToken() throws Exception {
		logIn();
		CourseInfo shown = new CourseInfo(new JSONObject("{\"course_id\":1}"));
		CourseInfoRequest notBought = run(new CourseInfoRequest(code -> {}, shown, (short) 603));
		// A buyer who hasn't bought the course gets an empty live URL.
		assertEquals("", notBought.getResult().getCourseWares().get(0).getLiveInfo().getLiveUrl());

		server.userByPhone("13800000000").boughtCourses.add(1L);
		CourseInfoRequest a = run(new CourseInfoRequest(code -> {}, shown, (short) 603));
		// Each response carries its own token. The URL decrypts only with the token of the
		// response that brought it.
		CourseInfoRequest b = run(new CourseInfoRequest(code -> {}, shown, (short) 603));
		String url = a.getResult().getCourseWares().get(0).getLiveInfo().getLiveUrl(), key = a.getToken(), other = b.getToken();
		String plain = CryptoUtil.decrypt(CipherKeys.decode(url), key.substring(0, 16), key.substring(16));
		// The decrypted text ends in zero characters, which are dropped before comparing.
		assertEquals("http://courses.learn-app.example/live/5001?room=5001", plain.replace("\0", ""));
		String wrong = CryptoUtil.decrypt(CipherKeys.decode(url), other.substring(0, 16), other.substring(16));
		// With the other token the result may be null or other text. Either passes.
		assertFalse(wrong != null && wrong.startsWith("http://courses.learn-app.example/live/5001"));
	}
}
