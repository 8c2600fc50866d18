/*
 * Wraps one Android MediaPlayer as a singleton PlayerEngine and reports to a single listener with
 * short codes: 1 started after prepare, 2 completed, 3 seek requested, 4 paused, 5 stopped, 6
 * released. prepare must run first to create the player and set the listener. setDataSource may
 * start a media server runner, resets the player and prepares it asynchronously. onPrepared
 * applies a pending resume seek, records the duration and starts playback.
 */
package com.belrefen.media.ctrl;

import android.content.Context;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import com.belrefen.media.player.PlayerEngine;
import com.belrefen.media.player.PlayerMessageListener;
import com.belrefen.media.player.PlaySource;
import com.belrefen.media.decoder.LocalMediaServerRunner;
import com.belrefen.media.decoder.MediaServerRunner;

import java.io.FileInputStream;

public final class VideoPlayManager implements PlayerEngine,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
	/**
	 * Null until prepare and again after release; the getters then return 0, -1 total or false.
	 */
	private MediaPlayer mediaPlayer;

	private PlayerMessageListener playListener;

	@Override
	public void prepare(PlayerMessageListener playListener, Context context) {
		this.playListener = playListener;
		System.err.println("VideoPlayManager init :: " + (playListener != null)
				+ " # " + (context != null));
		if (null == mediaPlayer) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnCompletionListener(this);
		}
	}
	
	/**
	 * One shared engine, created lazily by getInstance.
	 */
	private static PlayerEngine instance;
	
	private VideoPlayManager(){
		
	}
	
	public static final PlayerEngine getInstance(){
		System.err.println("VideoPlayManager :: " + (instance == null));
		if(null == instance){
			instance = new VideoPlayManager();
		}
		return instance;
	}

	private void notifyEvent(short event) {
		if (null != playListener) {
			playListener.onPlayerMessage(event);
		}
	}

	@Override
	public void stop() {
		// Prints the caller's stack trace, releases without notifying, shuts down the server
		// runner, sends 5, then drops the listener so later events reach nobody.
		try {
			throw new Exception();
		} catch (Exception e) {
			e.printStackTrace();
			release(false);
			if (null != serverRunner) {
				serverRunner.shutdown();
				serverRunner = null;
			}
			notifyEvent((short) 5);
			playListener = null;
		}
	}

	@Override
	public void seekTo(int msec) {
		System.err.println("JUMPTO :: " + (mediaPlayer != null) + " # " + msec);
		if (null != mediaPlayer) {
			mediaPlayer.seekTo(msec);
			// Code 3 is sent right after the request, not when the seek completes.
			notifyEvent((short) 3);
		}
	}

	@Override
	public boolean isPlaying() {
		return null != mediaPlayer ? mediaPlayer.isPlaying() : false;
	}

	@Override
	public boolean pause() {
		if (isPlaying()) {
			mediaPlayer.pause();
			notifyEvent((short) 4);
			return true;
		}
		return false;
	}

	@Override
	public Point getVideoSize() {
		Point point = new Point();
		if (null != mediaPlayer) {
			point.x = mediaPlayer.getVideoWidth();
			point.y = mediaPlayer.getVideoHeight();
		}
		return point;
	}

	@Override
	public int getCurrentPosition() {
		return null != mediaPlayer ? mediaPlayer.getCurrentPosition() : 0;
	}

	@Override
	public int getTotalTime() {
		// -1 without a player; 0 between setDataSource and onPrepared.
		return null != mediaPlayer ? duration : -1;
	}

	private int bufferPercent;

	@Override
	public int getBufferedPercent() {
		return bufferPercent;
	}

	private MediaServerRunner serverRunner;

	/**
	 * 
	 * @param ps
	 *            播放资源
	 */
	@Override
	public void setDataSource(PlaySource ps) {
		duration = 0;
		// 需要时创建媒体服务
		if (ps.resolve(0) && null == serverRunner) {
			System.err.println("create MediaServerRunner");
			if (ps.serverType == 1) {
				serverRunner = new LocalMediaServerRunner(ps);
			} else {
				serverRunner = new MediaServerRunner(ps);
			}
			try {
				Thread.sleep(384);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (ps.useEncryption) {
			serverRunner.setSource(ps);
		}
		ps.resolveUrl();
		if (null != ps.resolvedUrl && null != mediaPlayer) {
			System.err.println("resetPlayer :: " + ps.resolvedUrl + " # "
					+ (mediaPlayer != null) + " # " + ps.useEncryption);
			mediaPlayer.reset();
			// Kept until onPrepared, which seeks there before starting.
			pendingSeek = ps.resumePosition;
			try {
				int offset = ps.getProtocolCode();
				// For an unencrypted source with a positive code, the file is read from that byte
				// offset to its end.
				if (!ps.useEncryption && offset > 0) {
					FileInputStream fis = new FileInputStream(ps.resolvedUrl);
					mediaPlayer.setDataSource(fis.getFD(), offset, fis.available() - offset);
				} else {
					mediaPlayer.setDataSource(ps.resolvedUrl);
				}
				mediaPlayer.setLooping(false);
				mediaPlayer.prepareAsync();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 释放播放器
	 * 
	 * @param flag
	 *            是否通知监听者
	 */
	@Override
	public void release(boolean flag) {
		System.err.println("VideoPlayManager release :: " + flag);
		// Code 6 goes out while the player still exists, before it is stopped and freed.
		if (flag) {
			notifyEvent((short) 6);
		}
		if (null != mediaPlayer) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (null != serverRunner) {
			// The runner is only stopped here and kept; stop() shuts it down and clears the
			// reference.
			serverRunner.stop();
		}
	}

	@Override
	public boolean attachSurface(SurfaceHolder holder) {
		if (null != mediaPlayer) 
			try {
				System.err.println("switchDisplay :: "
						+ (mediaPlayer == null) + " # " + (holder == null));
				mediaPlayer.setDisplay(holder);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		return false;
	}

	private int duration;

	@Override
	public void onCompletion(MediaPlayer player) {
		System.err.println("onCompletion :: " + (player.isPlaying()) + " # "
				+ (duration) + " # " + player.getCurrentPosition());
		// Ending more than 2 s before the duration counts as an interruption: with duration 60000
		// and position 30000, release(true) sends 6. Otherwise 2 is sent, then stop.
		if (getCurrentPosition() > 0
				&& getCurrentPosition() + 2000 < duration) {
			release(true);
		} else {
			notifyEvent((short) 2);
			stop();
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		bufferPercent = percent;
	}

	private int pendingSeek;

	@Override
	public void onPrepared(MediaPlayer player) {
		System.err.println("onPrepared 1 :: " + pendingSeek);
		if (null != player ) {
			// Applied before start, so playback begins at the saved position.
			if (pendingSeek > 0) {
				seekTo(pendingSeek);
				pendingSeek = 0;
			}
			duration = player.getDuration();
			player.start();
			notifyEvent((short) 1);
		}
	}

	@Override
	public void resume() {
		if (null != mediaPlayer) {
			// Sends no event; the controller restarts its tick loop itself after calling this.
			mediaPlayer.start();
		}
	}
}
