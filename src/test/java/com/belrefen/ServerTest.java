package com.belrefen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.belrefen.account.UserInfo;
import com.belrefen.user.UserStore;
import com.belrefen.util.http.RequestThread;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import server.StubServer;

/** Runs the app under Robolectric with its requests sent to stubs/server through the JVM proxy settings, its certificate trusted. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // Conscrypt's EC parameters break the JDK's TLS, which the app's HttpsURLConnection uses
public abstract class ServerTest {
	protected static StubServer server;

	@BeforeClass
	public static void startServer() {
		server = new StubServer();
		// Plain HTTP goes to the stub's port and HTTPS through its tunnel port.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.start()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.tunnelPort()));
		// The stub's TLS context becomes the default socket factory.
		HttpsURLConnection.setDefaultSSLSocketFactory(server.tls().getSocketFactory());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Saves the seeded user as logged in, as the login page does, and restores it as the app does at start. */
	protected static void logIn() throws Exception {
		server.User u = server.userByPhone("13800000000");
		// The login reply is turned into JSON text and parsed back to build the stored user.
		UserStore.saveUser(RuntimeEnvironment.getApplication(), new UserInfo(new JSONObject(u.toLoginJson(server.newSession(u)).toString())));
		UserInfo.getInstance().restore(RuntimeEnvironment.getApplication());
	}

	/** Runs a request to its end and delivers its result on the main looper. */
	protected static <T extends RequestThread> T run(T request) throws InterruptedException {
		request.start();
		// Waits 20 s at most. A request still running after that is returned anyway, and its
		// result may not have been delivered.
		request.join(20000);
		// Idling the main looper delivers the callbacks the request posted there.
		shadowOf(Looper.getMainLooper()).idle();
		return request;
	}

	/** Drags a finger over v by (dx, dy) twice and lets go. */
	protected static void drag(View v, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int i = 1; i <= 2; i++) // the first move picks the direction, the second is one step
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100 + i * dx, 100 + i * dy, 0));
		// The finger lifts where the last move ended, so no extra movement is reported.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100 + 2 * dx, 100 + 2 * dy, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
