package com.sylera.snail.cpa;

import static com.belrefen.Until.later;
import static com.belrefen.Until.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.belrefen.ServerTest;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class TabsAppTest extends ServerTest {

	private static boolean adShown(SplashScreenActivity s) {
		// Child 1 of the flipper is the ad.
		return ((android.widget.ViewFlipper) s.findViewById(R.id.splash_flipper)).getDisplayedChild() == 1;
	}

	@Test
	public void splashShowsTheOpeningAdWithCountdownAndItsTapOpensThePageOverTheGuide() throws Exception {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// adInfo is private, so it is read by reflection. Renaming the field breaks this test.
		java.lang.reflect.Field ad = SplashScreenActivity.class.getDeclaredField("adInfo");
		ad.setAccessible(true);
		until(() -> { try { return ad.get(splash) != null; } catch (IllegalAccessException e) { throw new AssertionError(e); } });
		// The ad is showing after 2 s. One second later the countdown starts with 4.
		later(2000);
		assertTrue(adShown(splash));
		TextView time = splash.findViewById(R.id.splash_time);
		later(1000);
		assertTrue(time.getText().toString().startsWith("4"));
		splash.findViewById(R.id.splash_image).performClick();
		assertTrue(splash.isFinishing());
		Intent web = shadowOf(splash).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://ads.learn-app.example/page/spring-sale", web.getStringExtra("url"));
		assertEquals("春季特惠", web.getStringExtra("title"));
	}

	@Test
	public void guideShowsThreePagesWithIndicatorAndLeadsToLoginOrTheTabs() throws Exception {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		android.support.v4.view.ViewPager pager = guide.findViewById(R.id.viewPager);
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		android.view.ViewGroup dots = guide.findViewById(R.id.indexLayout);
		// Selecting page 1 colours the second dot.
		assertEquals(0xFF5550FC, ((android.graphics.drawable.ColorDrawable) dots.getChildAt(1).getBackground()).getColor());
		guide.findViewById(R.id.login).performClick();
		assertEquals(1, shadowOf(guide).getNextStartedActivity().getShortExtra("KEY", (short) 0));
		guide.findViewById(R.id.take_a_look).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backTwiceLeavesTheApp() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		later(3000); // a phone has been up for a while
		main.onBackPressed();
		assertFalse(main.isFinishing());
		// Presses 3 s apart don't leave; the press 500 ms after the previous one does.
		later(3000);
		main.onBackPressed();
		assertFalse(main.isFinishing());
		later(500);
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void webPageShowsTheLinkAndSharesIt() throws Exception {
		WebViewActivity.startWithShare("http://ads.learn-app.example/page/study-plan", "学习计划", RuntimeEnvironment.getApplication().getApplicationContext() instanceof android.app.Activity ? null : Robolectric.buildActivity(MainActivity.class).setup().get(), "http://ads.learn-app.example/pic/1.png", "规划你的备考年");
		// Other queued intents come first, so the loop skips to the WebViewActivity one.
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (!open.getComponent().getClassName().equals(WebViewActivity.class.getName())) open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
		assertEquals("学习计划", ((TextView) web.findViewById(R.id.web_title)).getText().toString());
		assertEquals("http://ads.learn-app.example/page/study-plan", shadowOf((android.webkit.WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
		web.findViewById(R.id.web_share).performClick();
		// Share opens dialog code 20 with the share text set.
		assertEquals(20, shadowOf(web).getNextStartedActivity().getShortExtra("KEY", (short) 0));
		assertEquals("规划你的备考年", com.belrefen.course.manager.ShareHelper.getInstance().shareText);
	}
}
