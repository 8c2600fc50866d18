/*
 * Holds one system message read from a JSON object, with a read flag that callers can change
 * later.
 */
package com.belrefen.index.model;

import org.json.JSONObject;

/**
 * 系统消息：id、标题、内容、时间、可选链接、是否已读
 */
public class IndexItem {

	private int id;
	private String title;
	private String content;
	private String time;
	private String url;
	private boolean read;

	/**
	 * No null check, unlike CouponDetail, so a null object throws here.
	 */
	public IndexItem(JSONObject json) {
		id = json.optInt("id");
		title = json.optString("title");
		content = json.optString("content");
		time = json.optString("time");
		url = json.optString("url");
		// Only the value 1 counts as read; a missing key or any other number gives unread.
		read = json.optInt("is_read") == 1;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getTime() {
		return time;
	}

	public String getUrl() {
		return url;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}
}
