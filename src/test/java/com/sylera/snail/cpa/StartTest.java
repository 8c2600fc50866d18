package com.sylera.snail.cpa;

import static org.junit.Assert.assertEquals;

import com.belrefen.ServerTest;
import com.belrefen.account.UserInfo;
import com.belrefen.user.UserStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends ServerTest {

	@Test
	public void newUserGoesFromSplashToGuide() throws Exception {
		assertEquals(GuideActivity.class, Start.launch().getClass());
	}

	@Test
	public void savedLoginGoesToTheMainTabs() throws Exception {
		UserInfo user = new UserInfo(new JSONObject(server.userByPhone("13800000000").toLoginJson(server.newSession(server.userByPhone("13800000000"))).toString()));
		UserStore.saveUser(RuntimeEnvironment.getApplication(), user);
		UserInfo.getInstance().restore(RuntimeEnvironment.getApplication());
		assertEquals(MainActivity.class, Start.launch().getClass());
	}
}
