package com.belrefen.order;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.belrefen.ServerTest;
import com.belrefen.account.UserInfo;
import com.belrefen.home.entity.CourseInfo;
import com.belrefen.order.adapter.OrderActionManager;
import com.belrefen.order.model.OrderInfo;
import com.belrefen.user.UserStore;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Screens of the coupon and order area against stubs/server, with three courses to buy. */
public abstract class PayingTest extends ServerTest {
	/**
	 * Ids of the courses seeded below: FREE costs 0, PAID offers 80 of 100, CHEAP offers 10 of 20.
	 */
	public static final long FREE = 9101, PAID = 9102, CHEAP = 9103;

	@BeforeClass
	public static void addCourses() throws Exception {
		// Runs once per class. The seeded prices are what the server checks submitted prices
		// against.
		JSONArray courses = server.seed().getJSONArray("courses");
		courses.put(new JSONObject("{\"course_id\":9101,\"name\":\"Free taster\",\"part_num\":2,\"price\":0,\"offerprice\":0,\"is_free\":1}"));
		courses.put(new JSONObject("{\"course_id\":9102,\"name\":\"Audit\",\"part_num\":12,\"price\":100,\"offerprice\":80}"));
		courses.put(new JSONObject("{\"course_id\":9103,\"name\":\"Tax law\",\"part_num\":6,\"price\":20,\"offerprice\":10}"));
	}

	/** The order the course page hands on to OrderActivity 1 (CourseDetailFragment course_pay). */
	protected static OrderInfo pendingOrderFor(long courseId) throws Exception {
		JSONArray courses = server.seed().getJSONArray("courses");
		JSONObject c = null;
		// The last match wins. If no course has the id, c stays null.
		for (int i = 0; i < courses.length(); i++) if (courses.getJSONObject(i).getLong("course_id") == courseId) c = courses.getJSONObject(i);
		CourseInfo course = new CourseInfo(c);
		OrderInfo order = new OrderInfo();
		// The pay price starts at the offer price, so PAID submits 80 unless a test changes it.
		order.setPayPrice(course.getOfferPrice());
		order.setPrice(course.getPrice());
		order.setCourseInfo(course);
		// Becomes the manager's pending order, which OrderActivity code 1 works on.
		return OrderActionManager.getInstance().pendingOrder = order;
	}

	/** Logs in as the user of that phone, made new if there is none. */
	protected static server.User logInAs(String phone) throws Exception {
		server.User u = server.userByPhone(phone);
		// An existing user keeps its password and name. Only a new user gets these.
		if (u == null) u = server.addUser(phone, "123456", "New " + phone);
		// Saving and then restoring makes UserInfo.getInstance carry the new session, as at app
		// start.
		UserStore.saveUser(RuntimeEnvironment.getApplication(), new UserInfo(new JSONObject(u.toLoginJson(server.newSession(u)).toString())));
		UserInfo.getInstance().restore(RuntimeEnvironment.getApplication());
		return u;
	}

	protected static <A extends Activity> ActivityController<A> open(Class<A> host, int code) {
		// Hosts read their page from the "KEY" extra, and it must be a short.
		return open(host, new Intent(RuntimeEnvironment.getApplication(), host).putExtra("KEY", (short) code));
	}

	protected static <A extends Activity> ActivityController<A> open(Class<A> host, Intent intent) {
		return Robolectric.buildActivity(host, intent).setup();
	}

	/** Opens the activity the given one started last. */
	protected static <A extends Activity> ActivityController<A> next(Activity from, Class<A> host) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// getNextStartedActivity consumes the intent, so each call sees the next started activity.
		// Nothing started, or another class, fails here.
		if (intent == null || !intent.getComponent().getClassName().equals(host.getName())) throw new AssertionError("started " + intent);
		return open(host, intent);
	}

	@SuppressWarnings("unchecked")
	protected static <F extends Fragment> F fragment(Activity host) {
		// Unchecked cast: a fragment of the wrong type fails at the caller's assignment.
		return (F) ((FragmentActivity) host).getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling runs what the click posted before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static int rows(ListView list) {
		// Counts data rows only, leaving out headers and footers.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Runs the main looper (requests end on other threads) until the condition holds; fails after 20 s. */
	protected static void until(BooleanSupplier done) throws InterruptedException {
		// 2000 rounds with 10 ms sleeps give about 20 s.
		for (int i = 0; i < 2000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			// Real sleep lets worker threads finish. Idling the looper alone does not wait for
			// them.
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	/** Lets the main looper's clock run on (delayed posts). */
	protected static void later(int millis) {
		// Moves the looper clock forward, running every post due within millis.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
