/*
 * Asks the server for the playback key of one audio part and stores the answer on the
 * KnowledgeAudio that was passed in. Callers read the key back through getKeyIv after completion.
 */
package com.belrefen.knowledge.request;

import android.support.v4.util.ArrayMap;

import com.belrefen.account.UserInfo;
import com.belrefen.common.api.ApiUrls;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.StringUtil;
import com.belrefen.knowledge.model.KnowledgeAudio;
import com.belrefen.util.http.ResponseCallback;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Function:获取音频的安全地址
 */
public class KivRequest extends JsonApiRequest {

	private KnowledgeAudio audio;

	public KivRequest(ResponseCallback callback, short requestCode, KnowledgeAudio audio) {
		super(callback, requestCode);
		this.audio = audio;
		setHttpMethod( 1 );
	}

	@Override
	protected Map<String, String> buildParams() {
		url = ApiUrls.userV2Url + "getKIV";
		Map< String, String > params = new ArrayMap< String, String>();
		// The audio's id and part id, a fixed part_type and the current student id make up the
		// request.
		params.put( "audio_id", String.valueOf(audio.getAudioId()) );
		params.put( "part_id", String.valueOf(audio.getPartId()) );
		params.put( "part_type", "audio" );
		params.put( "student_id", String.valueOf( UserInfo.getInstance().getStudentId())  );
		setTokenKey( "getKIV"  );
		return params;
	}

	@Override
	protected void parseData(String content) throws JSONException {
		if( !StringUtil.isEmpty( content ) ) {
			JSONObject obj = new JSONObject( content);
			// Writes the value field into the shared audio object; a missing field gives an empty
			// string, and an empty body leaves the earlier key untouched.
			if( null != audio ) audio.setKeyIv( obj.optString("value") );
		}
	}
}
