/*
 * Builds an authenticated request for a video's decryption key and parses the reply. Parameters
 * are gathered once in the constructor, and parseData fills the public key and videoUrl fields,
 * which callers read once the response has been handled.
 */
package com.belrefen.media.key;

import com.belrefen.account.UserInfo;
import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.CryptoUtil;
import com.belrefen.media.VideoItem;
import com.belrefen.pay.util.CipherKeys;
import com.belrefen.util.http.ResponseCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SewiseKeyRequest extends JsonApiRequest {

	/**
	 * sewiseKey请求的构造方法
	 */
	public SewiseKeyRequest(ResponseCallback callback, short code, VideoItem item) {
		super(callback, code);
		url = ApiUrls.userUrl + "getSewiseKey";
		initParams(item);
	}

	private void initParams(VideoItem item) {
		params = new HashMap<String, String>();
		// The student id is always sent, while sourceid, course_id and live_id are added only when
		// non-empty or positive.
		params.put("student_id", String.valueOf(UserInfo.getInstance().getStudentId()));
		String sourceId = item.getUrl();
		if (null != sourceId && sourceId.length() > 0) {
			params.put("sourceid", sourceId);
		}
		long courseId = item.getCourseId();
		if (courseId > 0) {
			params.put("course_id", String.valueOf(courseId));
		}
		int liveId = item.getLiveId();
		if (liveId > 0) {
			params.put("live_id", String.valueOf(liveId));
		}
		setTokenKey("getSewiseKey");
	}

	private HashMap<String, String> params;

	@Override
	protected Map<String, String> buildParams() {
		return params;
	}

	public String key;
	public String videoUrl;

	@Override
	protected void parseData(String response) throws JSONException {
		// If "list" is absent, both key and videoUrl stay null.
		JSONObject obj = new JSONObject(response).optJSONObject("list");
		if (obj != null) {
			// optString yields an empty string for a missing URL, but getString below throws
			// JSONException when key_iv is missing.
			videoUrl = obj.optString("all_video_url");
			// The token is split in half, e.g. length 32 gives characters 0–15 and 16–31; an odd
			// length makes the second half longer.
			key = CryptoUtil.decrypt(CipherKeys.decode(obj.getString("key_iv")), token.substring(0, token.length() / 2),
					token.substring(token.length() / 2));
		}
	}

}
