package com.belrefen.media;

import static org.junit.Assert.*;
import static com.belrefen.course.fragment.CourseJobsTest.directory;
import static com.belrefen.course.fragment.CourseJobsTest.tapCourse;
import static com.belrefen.course.fragment.CourseJobsTest.tapRow;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.belrefen.ServerTest;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.home.main.AudioPlayerController;
import com.belrefen.media.activity.FullScreenMediaActivity;
import com.belrefen.media.ctrl.AbsVideoViewCtrl;
import com.belrefen.media.decoder.SewiseDecoder;
import com.belrefen.media.decoder.UrlDecoder;
import com.belrefen.media.key.SewiseKeyRequest;
import com.sylera.snail.cpa.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import server.Media;

public class MediaPlayerTest extends ServerTest {
	private short done = -1;

	@Before
	public void mediaInfo() {
		// Every shadow player reports a 20 000 ms duration; the first test idles 20 s later to
		// reach the end.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(20000, 0));
	}

	@After
	public void stopPlayer() {
		com.belrefen.media.ctrl.VideoPlayManager.getInstance().stop(); // releases the player and its local server
	}

	/** Idles the main looper until cond holds (requests and the local server work on their own threads). */
	private static void until(BooleanSupplier cond) throws InterruptedException {
		// At most 400 rounds of a 25 ms sleep plus 100 ms of looper time. The final assertTrue
		// turns a timeout into a failure.
		for (int i = 0; i < 400 && !cond.getAsBoolean(); i++) {
			Thread.sleep(25);
			// idleFor advances the main looper clock, so delayed UI tasks run as well.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(cond.getAsBoolean());
	}

	private static byte[] get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	private static VideoItem lesson(String sourceId, String name, long courseId) {
		VideoItem v = new VideoItem(); // as CoursePresenter fills it for the seeded playback lesson
		v.setLiveId(5401);
		v.setUrl(sourceId);
		v.setLocalPath(sourceId);
		v.setEncType(1);
		v.setTitle(name);
		v.courseId = courseId;
		v.setLocal(true);
		return v;
	}

	private static MediaPlayer mediaPlayer() throws Exception {
		// Reads VideoPlayManager's private mediaPlayer field by reflection; renaming that field
		// breaks these tests with NoSuchFieldException.
		java.lang.reflect.Field f = com.belrefen.media.ctrl.VideoPlayManager.class.getDeclaredField("mediaPlayer");
		f.setAccessible(true);
		return (MediaPlayer) f.get(com.belrefen.media.ctrl.VideoPlayManager.getInstance());
	}

	/** Taps a playback lesson of the course page (看回放) and opens the player it starts. */
	private static ActivityController<FullScreenMediaActivity> playback(Activity course, int row) {
		tapRow(directory(course), row);
		Intent i = shadowOf(course).getNextStartedActivity();
		assertEquals(FullScreenMediaActivity.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(FullScreenMediaActivity.class, i).setup();
	}

	@Test
	public void playsASeededPlaybackLessonFullScreenDecryptedWithGestures() throws Exception {
		logIn();
		server.userByPhone("13800000000").boughtCourses.add(4L); // the free course, taken
		Activity course = tapCourse(4);
		ActivityController<FullScreenMediaActivity> ac = playback(course, 0);
		Activity a = ac.get();

		// The key arrives before playback starts, so wait for both in turn.
		until(() -> AbsVideoViewCtrl.getSharedSource().videoKey != null);
		until(() -> { try { return mediaPlayer() != null && mediaPlayer().isPlaying(); } catch (Exception e) { return false; } });
		// the player reads the local server, which hands it the stream decrypted
		assertEquals(DataSource.toDataSource(UrlDecoder.decode(0)), shadowOf(mediaPlayer()).getDataSource());
		assertArrayEquals(Media.video("v1001"), get(UrlDecoder.decode(0)));
		assertEquals("第一讲 经济法基础（回放）", ((android.widget.TextView) a.findViewById(R.id.tv_video_name)).getText().toString());

		// play and pause
		View play = a.findViewById(R.id.btn_play);
		play.performClick();
		assertFalse(mediaPlayer().isPlaying());
		play.performClick();
		assertTrue(mediaPlayer().isPlaying());

		// a drag to the right seeks 6 s on, a drag up raises the volume
		View content = a.findViewById(R.id.gp_playerctrl);
		int before = mediaPlayer().getCurrentPosition();
		drag(content, 40, 0);
		// A 40 px drag right seeks about 6000 ms; the 300 ms tolerance allows for playback moving
		// on meanwhile.
		assertEquals(before + 6000, mediaPlayer().getCurrentPosition(), 300);
		AudioManager am = (AudioManager) a.getSystemService(Activity.AUDIO_SERVICE);
		// Volume starts at 3, so a one-step raise reads 4.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		drag(content, 0, -40);
		assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));

		// the next playback lesson plays under its own key
		String firstKey = AbsVideoViewCtrl.getSharedSource().videoKey;
		ac.pause().stop().destroy();
		ac = playback(course, 1);
		until(() -> AbsVideoViewCtrl.getSharedSource().videoKey != null && !firstKey.equals(AbsVideoViewCtrl.getSharedSource().videoKey));
		until(() -> { try { return mediaPlayer() != null && mediaPlayer().isPlaying(); } catch (Exception e) { return false; } });
		assertArrayEquals(Media.video("v1002"), get(UrlDecoder.decode(0)));
		// when the last lesson ends the screen closes
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		until(ac.get()::isFinishing);
		ac.pause().stop().destroy();
	}

	@Test
	public void sewiseKeyNeedsSessionAndBoughtCourse() throws Exception {
		com.belrefen.account.UserInfo.getInstance().reset(RuntimeEnvironment.getApplication());
		run(new SewiseKeyRequest(c -> done = c, (short) 4073, lesson("v1001", "L", 4)));
		assertEquals(8192, JsonApiRequest.getErrorType(done)); // not logged in
		logIn();
		server.userByPhone("13800000000").boughtCourses.remove(8L);
		run(new SewiseKeyRequest(c -> done = c, (short) 4073, lesson("v1001", "L", 8)));
		assertEquals(12288, JsonApiRequest.getErrorType(done)); // course not bought
		SewiseKeyRequest bad = run(new SewiseKeyRequest(c -> done = c, (short) 4073, lesson("nope", "L", 0)));
		assertEquals(4096, JsonApiRequest.getErrorType(done));
		assertNull(bad.key);
	}

	@Test
	public void decryptsTheSewiseLayoutInAnyChunkingAndOnlyUnderItsOwnKey() throws Exception {
		logIn();
		server.userByPhone("13800000000").boughtCourses.add(4L);
		SewiseKeyRequest one = run(new SewiseKeyRequest(c -> done = c, (short) 4073, lesson("v1001", "L", 4)));
		SewiseKeyRequest two = run(new SewiseKeyRequest(c -> done = c, (short) 4073, lesson("v1001", "L", 4)));
		assertNotEquals(one.key, two.key); // each hand-out is a fresh key
		byte[] plain = Media.video("v1001"), enc = get(one.videoUrl);
		assertFalse(Arrays.equals(plain, enc));
		// The key string is "<key>|<iv>...", with the IV being the 32 chars after the first '|'.
		// For example, "K|" followed by 32 hex chars and more yields key "K".
		String key = one.key.substring(0, one.key.indexOf('|')), iv = one.key.substring(one.key.indexOf('|') + 1, one.key.indexOf('|') + 33);
		// the first call carries the head and the chunk size, then pieces of odd sizes, as a network delivers them
		for (int step : new int[] {7, 100, 4096}) {
			SewiseDecoder d = new SewiseDecoder(key, iv);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Offsets passed are absolute stream positions, so each piece is decoded for where it
			// falls.
			int first = 40;
			out.write(d.decodeBytes(Arrays.copyOf(enc, first), first, 0));
			// Steps 7, 100 and 4096 cut the stream at odd boundaries; the last piece is trimmed to
			// the stream end.
			for (int off = first; off < enc.length; off += step) {
				byte[] piece = Arrays.copyOfRange(enc, off, Math.min(enc.length, off + step));
				out.write(d.decodeBytes(piece, piece.length, off));
			}
			assertArrayEquals("step " + step, plain, out.toByteArray());
		}
		// the other hand-out's key does not open this stream
		String k2 = two.key.substring(0, two.key.indexOf('|')), iv2 = two.key.substring(two.key.indexOf('|') + 1, two.key.indexOf('|') + 33);
		// Decoding in one call under the other hand-out's key.
		byte[] wrong = new SewiseDecoder(k2, iv2).decodeBytes(enc, enc.length, 0);
		assertFalse(Arrays.equals(plain, wrong));
	}

	@Test
	public void audioEnginePlaysADownloadedEncryptedFile() throws Exception {
		// The test media derives the audio key from the file name.
		String name = "audio_kp1.mp3", key = Media.audioKey(name);
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		// The file is stored encrypted, exactly as downloaded; the engine decrypts while serving
		// it.
		Files.write(file.toPath(), get("http://" + Media.AUDIO_HOST + "/k/" + name));
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		AudioPlayerController ctrl = AudioPlayerController.getInstance();
		ctrl.playMedia(file.getPath(), key, "Point 1");
		ctrl.bindPlayButton(new ImageView(a));
		until(() -> { try { return mediaPlayer() != null && mediaPlayer().isPlaying(); } catch (Exception e) { return false; } });
		// The local server hands the player the decrypted WAV of the encrypted file.
		assertArrayEquals(Media.wav(name), get(UrlDecoder.decode(0)));
		assertTrue(ctrl.isPlaying());
	}
}
