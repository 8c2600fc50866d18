/*
 * Holds one ad, either parsed from the server or restored from preferences: its link, image
 * address, title, local image path, share text and two flags. The getters and setters are plain.
 * Equality compares the link and the image address, so a freshly fetched ad can be checked against
 * the cached one.
 */
package com.belrefen.ad;

public class AdInfo {

	private int fid;
	private String url;
	private String pic;
	private String title;
	private String path;
	private String shareContent;
	// 是否为url网址
	private boolean isUrl;
	private boolean available;

	public int getFid() {
		return fid;
	}

	public void setFid(int fid) {
		this.fid = fid;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setIsUrl(boolean isUrl) {
		this.isUrl = isUrl;
	}

	public String getUrl() {
		return url;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}
	
	public void setAvailable (boolean available) {
		this.available = available;
	}
	
	public String getPic() {
		return pic;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isUrl() {
		return isUrl;
	}
	
	public void setShareContent (String shareContent) {
		this.shareContent = shareContent;
	}
	
	public String getPath() {
		return path;
	}
	
	public boolean isAvailable () {
		return available;
	}

	public String getShareContent () {
		return shareContent;
	}
	
	/**
	 * A null url on this side means the other url must be null too. When only pic is null, the
	 * other pic must be null. Otherwise both url and pic must match, and fid, title and path are
	 * ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj != null && obj instanceof AdInfo) {
			AdInfo ad = (AdInfo) obj;
			if (url == null) {
				result = ad.url == null;
			} else if (pic == null) {
				result = ad.pic == null;
			} else {
				result = url.equals(ad.url) && pic.equals(ad.pic);
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return "";
	}

}
