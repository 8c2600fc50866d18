package com.belrefen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrefen.account.UserInfo;
import com.belrefen.user.UserStore;
import com.belrefen.util.http.RequestThread;

import org.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/** Runs the app under Robolectric with its requests sent to stubs/server through the JVM proxy setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	protected static StubServer server;

	@BeforeClass
	public static void startServer() {
		server = new StubServer();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.start()));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Saves the seeded user as logged in, as the login page does, and restores it as the app does at start. */
	protected static void logIn() throws Exception {
		server.User u = server.userByPhone("13800000000");
		UserStore.saveUser(RuntimeEnvironment.getApplication(), new UserInfo(new JSONObject(u.toLoginJson(server.newSession(u)).toString())));
		UserInfo.getInstance().restore(RuntimeEnvironment.getApplication());
	}

	/** Runs a request to its end and delivers its result on the main looper. */
	protected static <T extends RequestThread> T run(T request) throws InterruptedException {
		request.start();
		request.join(20000);
		shadowOf(Looper.getMainLooper()).idle();
		return request;
	}
}
