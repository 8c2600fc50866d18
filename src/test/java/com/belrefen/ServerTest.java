package com.belrefen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrefen.util.http.RequestThread;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

	/** Runs a request to its end and delivers its result on the main looper. */
	protected static <T extends RequestThread> T run(T request) throws InterruptedException {
		request.start();
		request.join(20000);
		shadowOf(Looper.getMainLooper()).idle();
		return request;
	}
}
