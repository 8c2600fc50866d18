package com.sylera.snail.cpa;

import static org.junit.Assert.assertEquals;

import com.belrefen.ServerTest;

import org.junit.Test;

/**
 * Where the splash leads depends on whether a login is saved.
 */
public class StartTest extends ServerTest {

	@Test
	public void newUserGoesFromSplashToGuide() throws Exception {
		assertEquals(GuideActivity.class, Start.launch().getClass());
	}

	@Test
	public void savedLoginGoesToTheMainTabs() throws Exception {
		logIn();
		assertEquals(MainActivity.class, Start.launch().getClass());
	}
}
