/*
 * Builds the server addresses the app calls: a base address chosen from the EnvConfig flags, fixed
 * endpoint prefixes joined onto it, video file addresses built from a video id, and an MD5 request
 * signature. The endpoint constants are computed once when the class loads, so EnvConfig must be
 * set before anything touches ApiUrls; later flag changes only affect direct getBaseUrl calls.
 */
package com.belrefen.common.api;

import com.belrefen.common.util.EnvConfig;
import com.belrefen.common.util.Md5Util;

public class ApiUrls {

	/**
	 * 获取URL地址
	 */
	public static final String getBaseUrl() {
		// isTestEnv false selects production and ignores isPreEnv; only with isTestEnv true does
		// isPreEnv pick pre-release (true) or test (false).
		return EnvConfig.isTestEnv ? (EnvConfig.isPreEnv ? "https://pre-www.learn-app.example/" : "https://t-www.learn-app.example/") : "https://www.learn-app.example/";
	}

	public static final String getVideoUrl(String videoId) {
		// The id is trimmed so stray whitespace does not reach the path; a null id throws
		// NullPointerException.
		return "https://video1.learn-app.example/pub/" + videoId.trim() + "/LD.mp4";
	}

	public static final String createSign(String stamp, long time) {
		// The digest input is stamp, then the fixed salt, then time in decimal, joined with no
		// separators; for stamp "ab" and time 17 the text hashed is "ab", the salt, then "17".
		return Md5Util.md5(stamp + "YOUR_SIGN_SALT" + time);
	}

	public static final String getBokeccVideoUrl(String videoId) {
		return "http://union.bokecc.com/file/YOUR_BOKECC_USER_ID/" + videoId.trim() + ".mp4";
	}

	public static final String membersUrl = getBaseUrl() + "members/";
	public static final String setUrl = getBaseUrl() + "Set";
	public static final String messageUrl = getBaseUrl() + "message/";
	public static final String payUrl = getBaseUrl() + "Pay";
	public static final String alipayNotifyUrl = getBaseUrl() + "Pay/alipayNotifyUrl";
	public static final String otherUrl = getBaseUrl() + "Other";
	public static final String projectUrl = getBaseUrl() + "Project";
	public static final String indexUrl = getBaseUrl() + "index/";
	public static final String indexV2Url = getBaseUrl() + "v2/index/";
	public static final String courseUrl = getBaseUrl() + "course/";
	public static final String userUrl = getBaseUrl() + "user/";
	public static final String menuUrl = getBaseUrl() + "menu/";
	public static final String questionUrl = getBaseUrl() + "question/";
	public static final String versionUrl = getBaseUrl() + "version/";
	public static final String zhiboUrl = getBaseUrl() + "Zhibo";
	public static final String orderUrl = getBaseUrl() + "order/";
	public static final String categoryV2Url = getBaseUrl() + "v2/Category/";
	public static final String userV2Url = getBaseUrl() + "v2/User/";
	public static final String courseLearningUrl = getBaseUrl() + "CourseLearning";
}
