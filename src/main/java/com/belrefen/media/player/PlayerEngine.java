package com.belrefen.media.player;

import android.content.Context;
import android.graphics.Point;
import android.view.SurfaceHolder;

/**
 * 播放器引擎接口
 */
public interface PlayerEngine {
	/**
	 * 预加载
	 */
	void prepare(PlayerMessageListener listener, Context ctx);

	/**
	 * 设置数据源
	 */
	void setDataSource(PlaySource source);

	/**
	 * 添加播放界面
	 * 
	 * @return true 正常，false 失败
	 */
	boolean attachSurface(SurfaceHolder holder);

	/**
	 * 停止播放，释放播放器和媒体服务
	 */
	void stop();

	/**
	 * 开始播放
	 */
	void resume();

	/**
	 * 获取是否正在播放状态
	 * 
	 * @return true 在播放， false 未播放
	 */
	boolean isPlaying();

	/**
	 * 获取视频宽高
	 */
	Point getVideoSize();

	/**
	 * PlayerControls gets its implementation from VideoPlayManager.getInstance(). msec is a
	 * playback position in milliseconds.
	 */
	void seekTo(int msec);

	/**
	 * 获取当前播放位置
	 */
	int getCurrentPosition();

	/**
	 * 获取当前vo总时长
	 */
	int getTotalTime();

	/**
	 * 缓冲百分比
	 */
	int getBufferedPercent();

	boolean pause();

	/**
	 * 释放播放器
	 */
	void release(boolean notify);

}
