package com.belrefen.course.fragment;

import static android.os.Looper.getMainLooper;
import static com.belrefen.course.fragment.CourseJobsTest.next;
import static com.belrefen.course.fragment.CourseJobsTest.tapCourse;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.widget.ImageView;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.TransitionDrawable;

import java.time.Duration;

import com.belrefen.ServerTest;
import com.belrefen.home.main.PushMessageCache;
import com.sylera.snail.cpa.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/** Join the class group: the QR panel shows the course's code, and a long press reads it back for WeChat. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClassGroupTest extends ServerTest {

	/** Runs the main looper until done() holds (pictures load and codes decode on threads of their own). */
	private static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Polls for up to 20 seconds, idling the main looper every 20 ms. Loading and decoding run
		// off the main thread and post their results back to it.
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(getMainLooper()).idle();
		// Fails here when time ran out.
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void classGroupPanelShowsTheCodeAndReadsItBackForWeChat() throws Exception {
		logIn();
		server.userByPhone("13800000000").boughtCourses.add(1L);
		// The server's user outlives the test, so the bought course is taken back in finally.
		try {
			Activity a = tapCourse(1);
			a.findViewById(R.id.course_homepage_class_group).performClick();
			assertEquals("http://courses.learn-app.example/qcode/1.png", PushMessageCache.getInstance().qrcode);

			// A package with this name makes the app find WeChat installed.
			PackageInfo wechat = new PackageInfo();
			wechat.packageName = "com.tencent.mm";
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
			// The screenshot is saved to external storage, which has to read as mounted.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			Activity panel = next(a);
			ImageView code = (ImageView) panel.findViewById(R.id.weixin_code_img);
			// The picture is a TransitionDrawable only after the loaded image has replaced the
			// placeholder.
			until(() -> code.getDrawable() instanceof TransitionDrawable);
			// the screen shows a frame, and the picture's fade-in runs to its end
			code.draw(new Canvas(Bitmap.createBitmap(code.getWidth(), code.getHeight(), Bitmap.Config.ARGB_8888)));
			// One second of looper time lets the fade-in end.
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

			// The clipboard gets the link read out of the QR picture, which is not the picture's
			// own URL.
			code.performLongClick();
			ClipboardManager clip = (ClipboardManager) panel.getSystemService(Context.CLIPBOARD_SERVICE);
			until(() -> clip.getText() != null);
			assertEquals("http://courses.learn-app.example/group/qcode/1", clip.getText().toString());
		} finally {
			server.userByPhone("13800000000").boughtCourses.clear();
		}
	}

	@Test
	public void aScreenshotThatCannotBeSavedStillOpensWeChat() throws Exception {
		logIn();
		server.userByPhone("13800000000").boughtCourses.add(1L);
		// a file stands where the screenshot folder goes, so the screenshot cannot be written
		java.io.File blocker = new java.io.File(Environment.getExternalStorageDirectory(), "screen");
		try {
			Activity a = tapCourse(1);
			a.findViewById(R.id.course_homepage_class_group).performClick();
			PackageInfo wechat = new PackageInfo();
			wechat.packageName = "com.tencent.mm";
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			// Fails if the file is already there, so an earlier run must have deleted it.
			assertTrue(blocker.createNewFile());
			Activity panel = next(a);
			panel.findViewById(R.id.weixin_code_img).performLongClick();
			// Saving fails, yet the panel still closes and starts WeChat.
			until(panel::isFinishing);
			assertEquals("com.tencent.mm", shadowOf(panel).getNextStartedActivity().getComponent().getPackageName());
		} finally {
			// Removed so later tests can write the screenshot folder.
			blocker.delete();
			server.userByPhone("13800000000").boughtCourses.clear();
		}
	}
}
