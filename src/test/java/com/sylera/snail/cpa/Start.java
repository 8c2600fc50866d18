package com.sylera.snail.cpa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrefen.ServerTest;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** The start: launches the app from its launcher activity as a phone would, prints the screen shown and saves target/start.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends ServerTest {

	@Test
	public void start() throws Exception {
		Activity shown = launch();
		System.out.println("Showing " + shown.getClass().getSimpleName() + ": " + texts(shown.getWindow().getDecorView()));
		View root = shown.getWindow().getDecorView();
		// Drawing needs the laid-out size. NATIVE graphics mode makes the pixels real.
		Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		try (FileOutputStream o = new FileOutputStream("target/start.png")) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	/** Starts the launcher activity, runs the splash to its end and returns the activity it opens. */
	static Activity launch() throws Exception {
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// At most 40 rounds, about 4 s of real time and 10 s of looper time, for the splash to
		// finish.
		for (int i = 0; i < 40 && !splash.isFinishing(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		}
		// Null if the splash started nothing, and the next line then fails.
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		// Ten rounds of 500 ms let the first page load its content.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		return shown;
	}

	static String texts(View v) {
		// Hidden views are skipped along with their children. Each visible TextView adds its text
		// and " | ".
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView) return ((TextView) v).getText() + " | ";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}
}
