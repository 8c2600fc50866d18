/*
 * Data holder for one playable video. It carries a title, a remote URL or a local path chosen by
 * the local flag, encryption type, type, cache flag and key info, plus public chapter, subtitle,
 * course and live id fields.
 */
package com.belrefen.media;

/**
 * video item
 */
public class VideoItem {

	public String chapter = "";
	public String subtitle = "";

	public boolean selected = false;
	public long courseId;

	private String title;
	private String url;
	private String playUrl;
	private boolean local;
	private int type;
	private int encType;
	private boolean cached;
	private boolean resumable = true;
	public int liveId;
	private boolean prepared = false;
	private String localPath;	
	/**
	 * PlayerControls reads this as key text, then "|", then 32 IV characters.
	 */
	private String keyInfo;

	public String getTitle() {
		return title;
	}

	public void setLiveId(int liveId) {
		this.liveId = liveId;
	}

	public void setPlayUrl(String playUrl) {
		this.playUrl = playUrl;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public String getUrl() {
		return url;
	}

	public void setEncType(int encType) {
		this.encType = encType;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isCached() {
		return cached;
	}

	public int getType() {
		return type;
	}

	public void setLocalPath(String p) {
		localPath = p;
	}

	@Override
	public String toString() {
		// Returns an empty string, so printing an item shows none of its fields.
		return "";
	}

	public long getCourseId() {
		return courseId;
	}

	public int getLiveId() {
		return liveId;
	}

	public String getLocalPath() {
		return localPath;
	}

	public int getEncType() {
		return encType;
	}

	public boolean isLocal() {
		return local;
	}

	public String getKeyInfo() {
		return keyInfo;
	}

}
