/*
 * Drives a PlayerEngine from seek-bar and click input and reports its state back through empty
 * hooks that subclasses override. Player events arrive in onPlayerMessage, which stores the resume
 * position in a lazily created static PlaySource and starts the polling loop. run() is that loop:
 * it reposts itself every 255 ms while the engine plays and knows its total time, updating
 * playPosition, both seek bars and their buffer display. Seek bars use a 0–1000 per-mille scale,
 * which permilleToMs and syncProgress convert to and from milliseconds. setup must run first,
 * because it creates the engine the other methods use.
 */
package com.belrefen.media.ctrl;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.SeekBar;

import com.belrefen.media.player.PlayerEngine;
import com.belrefen.media.player.PlayerMessageListener;
import com.belrefen.media.player.PlaySource;

public abstract class AbsVideoPlayerCtrl implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, PlayerMessageListener, Runnable {

	protected PlayerEngine player;

	/**
	 * Created and reset on the first call only; later calls return the same static instance, so
	 * state written to it outlives any one controller.
	 */
	public final static PlaySource getSharedState() {
		if (null == sharedState) {
			sharedState = new PlaySource();
			sharedState.reset();
		}
		return sharedState;
	}

	private static PlaySource sharedState;
	protected int playPosition;
	private long lastTickTime;
	private long lastSwitchTime;

	private int progressCache;
	private int lastBuffer;

	private boolean resumePending;
	private boolean initPending;

	/**
	 * Maps per-mille to milliseconds, e.g. total 240000 ms and p 250 give 60000; the long product
	 * avoids int overflow on long media, and an unknown duration gives 0.
	 */
	protected final int permilleToMs(int p) {
		int d = player.getTotalTime();
		return d > 0 ? (int) ((long) d * p / 1000L) : 0;
	}

	protected boolean seekDisabled;
	/**
	 * Bound to the looper of the thread that constructs the controller; every post of this
	 * Runnable goes through it.
	 */
	private Handler handler = new Handler();

	protected Context context;

	protected final void setup(Context ctx) {
		seekDisabled = false;
		resumePending = false;
		initPending = false;
		context = ctx;
		player = createPlayer();
		lastTickTime = System.currentTimeMillis();
		lastSwitchTime = 0;
		progressCache = 0;
	}

	/**
	 * Both bars share this listener, and the max of 1000 matches the per-mille scale used by
	 * permilleToMs and syncProgress.
	 */
	public void setSeekBar(SeekBar bar) {
		seekBar = bar;
		if (null != bar) {
			bar.setMax(1000);
			bar.setProgress(0);
			bar.setOnSeekBarChangeListener(this);
		}
	}

	private SeekBar seekBar;
	private SeekBar secondarySeekBar;

	/**
	 * Converts milliseconds to per-mille, e.g. 60000 of 240000 gives 250; a zero time or unknown
	 * duration resets both bars to 0.
	 */
	protected final void syncProgress(int time) {
		int p = 0;
		if (time > 0 && player.getTotalTime() > 0) {
			p = (int) ((long) time * 1000L / player.getTotalTime());
		}
		if (seekBar != null) {
			seekBar.setProgress(p);
		}
		if (secondarySeekBar != null) {
			secondarySeekBar.setProgress(p);
		}
	}

	public void setSecondarySeekBar(SeekBar bar) {
		secondarySeekBar = bar;
		if (null != bar) {
			bar.setMax(1000);
			bar.setProgress(0);
			bar.setOnSeekBarChangeListener(this);
		}
	}

	@Override
	public final void onPlayerMessage(short event) {
		System.err.println("onPlayEvent :: " + event);
		switch (event) {
		case 5:
			getSharedState().markIdle();
			// Positions of 0 are not stored, so a reset playPosition never overwrites a saved
			// resume point.
			if (playPosition > 0) {
				getSharedState().resumePosition = playPosition;
			}
			onPause();
			break;
		case 4:
		case 6:
			// Events 4 and 6 both store their code as the pause state, but only 6 calls onPause.
			getSharedState().setPauseState(event);
			if (playPosition > 0) {
				getSharedState().resumePosition = playPosition;
			}
			System.err.println("pause event :: " + playPosition);
			if (6 == event) {
				onPause();
			}
			break;
		case 2:
			playPosition = 0;
			// on Play Stop
			onPlayStopped();
			break;
		case 3:
			// on seek finish
			onSeekDone(0);
			break;
		case 1:
			syncProgress(player.getCurrentPosition());
			// on play
			onPlayStarted();
			onProgressTick();
			lastTickTime = System.currentTimeMillis();
			// Removing pending callbacks first keeps only one tick queued; the first tick then
			// follows 383 ms later.
			handler.removeCallbacks(this);
			handler.postDelayed(this, 383);
			break;
		default:
			break;
		}
	}

	protected abstract PlayerEngine createPlayer();

	/**
	 * Minutes are not wrapped at an hour, e.g. 125000 ms gives "02:05" and 3725000 ms gives
	 * "62:05".
	 */
	protected final String formatTime(int ms) {
		StringBuilder buffer = new StringBuilder();
		int tmp = 0;
		ms /= 1000;
		tmp = ms % 60;
		ms /= 60;
		if (ms < 10) {
			buffer.append('0');
		}
		buffer.append(ms);
		buffer.append(':');
		if (tmp < 10) {
			buffer.append('0');
		}
		buffer.append(tmp);
		return buffer.toString();
	}

	// on play
	protected void onPlayStarted() {

	}

	protected void onSeekDone(int time) {

	}

	// on play progress update
	protected void onProgressTick() {

	}

	// on play Stop
	protected void onPlayStopped() {

	}

	private final static int INIT_DELAY = 0x3f;

	private final static int TIME_DELAY = 0xff;

	/**
	 * The flag is consumed by the next run(), which prepares the engine and hands it the shared
	 * source.
	 */
	protected final void scheduleInit() {
		initPending = true;
		handler.postDelayed(this, INIT_DELAY);
	}

	public final void stopPlayback() {
		playPosition = 0;
		player.stop();
	}

	/**
	 * Pause state 2 triggers a full re-initialisation, any other value just toggles playback; the
	 * shared state is marked idle in every case.
	 */
	public final void resumeMedia() {
		System.err.println("ctrl resumeMedia :: " + getSharedState().pauseState);
		if (getSharedState().pauseState == 2) {
			scheduleInit();
		} else {
			switchPlayState();
		}
		getSharedState().markIdle();
	}

	public final void switchPlayState() {
		System.err.println("PlayerCtrl switchPlayState :: " + player.isPlaying());
		if (player.isPlaying()) {
			player.pause();
		} else {
			// On resume the loop is restarted at once, and the preceding removeCallbacks stops a
			// second loop from running alongside an existing one.
			handler.removeCallbacks(this);
			player.resume();
			handler.post(this);
		}
		lastSwitchTime = 0;
	}

	protected void onPause() {

	}

	@Override
	public void onClick(View v) {
		System.err.println("AbsVideoPlayerCtrl onClick :: " + v.getId());
		switchPlayState();
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

	}

	protected boolean userDragging;

	@Override
	public final void onStartTrackingTouch(SeekBar bar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar bar) {
		System.err.println("onStopTrackingTouch :: " + seekDisabled + " # " + (bar == seekBar));
		// When seeking is disabled the drag is ignored, and the bar keeps the position the user
		// left it at until the next tick.
		if (!seekDisabled) {
			int time = permilleToMs(bar.getProgress());
			if (bar == seekBar) {
				if (secondarySeekBar != null) {
					secondarySeekBar.setProgress(bar.getProgress());
				}
			} else if (secondarySeekBar == bar) {
				if (seekBar != null) {
					seekBar.setProgress(bar.getProgress());
				}
			}
			player.seekTo(time);
			// The position is read back from the engine rather than taken from the bar, since the
			// engine may not land exactly on the requested time.
			playPosition = player.getCurrentPosition();
			onProgressTick();
		}
	}

	@Override
	public final void run() {
		if (resumePending) {
			resumePending = false;
		}
		// prepare must come before setDataSource; this branch runs only once per scheduleInit.
		if (initPending) {
			initPending = false;
			System.err.println("to init player");
			player.prepare(this, context);
			player.setDataSource( getSharedState());
		}
		// When playback has stopped no repost happens, so the loop ends until event 1 or
		// switchPlayState restarts it.
		if (player.isPlaying() && player.getTotalTime() > 0) {
			playPosition = player.getCurrentPosition();
			if (!this.userDragging) {
				syncProgress(player.getCurrentPosition());
			}
			onProgressTick();
			int p = player.getBufferedPercent();
			// The buffer display updates only when the percentage changes; multiplying by 10 maps
			// 0–100 onto the 0–1000 bar scale.
			if (p != lastBuffer) {
				lastBuffer = p;
				if (seekBar != null) {
					seekBar.setSecondaryProgress(player.getBufferedPercent() * 10);
				}
				if (secondarySeekBar != null) {
					secondarySeekBar.setSecondaryProgress(player.getBufferedPercent() * 10);
				}
			}
			lastTickTime = System.currentTimeMillis();
			handler.postDelayed(this, TIME_DELAY);
		}
	}

}
