/*
 * Holds the process-wide playlist in a lazily created singleton: a public item list and a current
 * index that callers read and move. The index is stored without bounds checks.
 */
package com.belrefen.media;

import java.util.List;

/**
 * 播放列表管理器
 */
public class PlaylistManager {

	private static PlaylistManager instance;
	public List<VideoItem> items;
	private int index;

	private PlaylistManager() {
	}

	public static PlaylistManager getInstance() {
		synchronized (PlaylistManager.class) {
			if (instance == null)
				instance = new PlaylistManager();
			return instance;
		}
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}
	private final String[] qualityLabels = {"满屏", "100%", "75%", "50%"};


}
