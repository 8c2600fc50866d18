package com.belrefen.media;

/**
 * video item
 */
public class VideoItem {

	public String chapter = "";
	public String subtitle = "";

	public boolean selected = false;
	public long duration;

	private String title;
	private String url;
	private String playUrl;
	private boolean local;
	private int type;
	private int segments;
	private boolean cached;
	private boolean resumable = true;
	public int progress;
	private boolean prepared = false;
	private String localPath;	
	private String keyInfo;

	public String getTitle() {
		return title;
	}

	public void setProgress(int progress) {
		this.progress = progress;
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

	public void setSegments(int segments) {
		this.segments = segments;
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
		return "";
	}

	public long getDuration() {
		return duration;
	}

	public int getProgress() {
		return progress;
	}

	public String getLocalPath() {
		return localPath;
	}

	public int getSegments() {
		return segments;
	}

	public boolean isLocal() {
		return local;
	}

	public String getKeyInfo() {
		return keyInfo;
	}

}
