/*
 * Uploads avatar image bytes to modHeadurl as a multipart file part, sends the student ID as a
 * parameter, and stores the reply's "value" in avatarUrl. Unlike the other requests, the URL is
 * set in the constructor, both timeouts are raised, and byte mode is enabled. createBodyWriter
 * supplies the body, which carries the image bytes.
 */
package com.belrefen.account.request;

import android.support.v4.util.ArrayMap;

import com.belrefen.account.UserInfo;
import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.StringUtil;
import com.belrefen.util.http.ResponseCallback;
import com.belrefen.util.http.HttpClient.BodyWriter;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyAvatarRequest extends JsonApiRequest {
	private byte[] avatarData; // 上传的头像图片
	public String avatarUrl; // 上传成功后服务器地址
	public ModifyAvatarRequest(ResponseCallback callback, short requestCode,
			byte data[]) {
		super(callback, requestCode);
		this.avatarData = data;
		url = ApiUrls.membersUrl + "modHeadurl";
		// Both the connect and read timeouts are set to 60000 ms, that is 60 seconds each.
		httpClient.setConnectTimeout(60000).setReadTimeout(
				60000);
		enableByteMode();
	}
	@Override
	protected Map<String, String> buildParams() {
		Map<String, String> params = new ArrayMap<String, String>();
		// 学生ID
		params.put("student_id", UserInfo.getInstance().getStudentId() + "");
		setTokenKey("modHeadurl");
		return params;
	}
	@Override
	protected void parseData(String dataJson) throws JSONException {
		if (StringUtil.isEmpty(dataJson))
			return;
		JSONObject json = new JSONObject(dataJson);
		// optString yields "" when "value" is absent, so after such a reply avatarUrl is empty
		// rather than null.
		avatarUrl = json.optString("value");
	}
	@Override
	public BodyWriter createBodyWriter() {
		return new BodyWriter() {

			@Override
			public void writeBody() throws IOException {
				// The part is always named avatar.png, whatever format the bytes are in.
				String filename = "avatar.png";
				httpClient.writeFilePart("file", filename, avatarData);
			}
		};
	}

}
