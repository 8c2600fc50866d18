package com.sylera.snail.cpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;

import com.belrefen.ServerTest;
import com.belrefen.ad.AdInfo;
import com.belrefen.coupon.adapter.CouponManager;
import com.belrefen.coupon.model.CouponDetail;
import com.belrefen.course.manager.CourseSelector;
import com.belrefen.faq.adapter.FaqManager;
import com.belrefen.faq.model.Question;
import com.belrefen.home.entity.CourseInfo;
import com.belrefen.index.fragment.FloatAdFragment;
import com.belrefen.order.adapter.OrderActionManager;
import com.belrefen.order.model.OrderInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Every host activity opens on each code its callers use, with what they hand on, without a crash. */
public class ScreensTest extends ServerTest {

	/**
	 * Opens host on each code. A crash or an immediate finish fails with the host and code named.
	 */
	private static void opens(Class<? extends Activity> host, int... codes) {
		for (int code : codes) {
			// Every host gets the type extra, whether or not it reads it.
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), host).putExtra("KEY", (short) code).putExtra("type", "first_to_myorder");
			try {
				assertFalse(host.getSimpleName() + " " + code, Robolectric.buildActivity(host, intent).setup().get().isFinishing());
			} catch (RuntimeException e) {
				throw new AssertionError(host.getSimpleName() + " " + code, e);
			}
		}
	}

	@Test
	public void everyHostOpensOnItsCodes() throws Exception {
		logIn();
		// These singletons are filled first because the pages read them, not the intent.
		CourseSelector.getInstance().setCourse(new CourseInfo(new JSONObject("{\"course_id\":1}")));
		FloatAdFragment.adInfo = new AdInfo();
		CouponManager.getInstance().setCouponDetail(new CouponDetail(new JSONObject()));
		OrderActionManager.getInstance().pendingOrder = new OrderInfo();
		FaqManager.getInstance().setCurrent(new Question());
		opens(AccountActivity.class, 1, 3, 14, 16, 17, 18, 20, 23);
		opens(CourseActivity.class, 300, 302, 304, 606, 607, 608, 609, 610, 621);
		opens(CouponActivity.class, 9, 10, 11, 12, 13);
		opens(CustomDialogActivity.class, 4, 18, 19, 20, 21, 24);
		opens(OrderActivity.class, 1, 3, 7);
		opens(FaqActivity.class, 34, 35);
		opens(SettingsActivity.class, 1);
		opens(CourseDownloadActivity.class, 8);
	}

	@Test
	public void aRecreatedHostKeepsOnePage() throws Exception {
		org.robolectric.android.controller.ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("KEY", (short) 1)).setup();
		// After recreation the host must not add its fragment a second time.
		c.recreate(); // e.g. the screen turned
		assertEquals(1, c.get().getSupportFragmentManager().getFragments().size());
	}
}
