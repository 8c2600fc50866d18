/*
 * Models one extended question, and it can be filled in two ways. The JSON constructor reads a
 * list-response entry, which gives a title and no detail. fromJson then adds the detail response
 * to an existing object: description, content URL and share info, while the title is left as it
 * was. Search and hot-search code also build bare items with setters, filling only the id, the
 * title and the subject fields.
 */
package com.belrefen.knowledge.model;

import com.belrefen.common.model.StringHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Function: 拓展问题
 */
public class KnowledgeItem {

	private long categoryId;
	private int subjectId;
	private int like;
	private int buyState;
	private String title;
	private String subjectName;
	//描述
	private String description;
	//内容地址
	private String contentUrl;
	//转发
	private StringHolder shareInfo;
	//标签
	private List< KnowledgeTag > tags;
	//音频
	private KnowledgeAudio audio;

	public KnowledgeItem() {
	}

	/**
	 * 列表接口返回的数据
	 */
	public KnowledgeItem( JSONObject obj ) {
		// List-response parsing: description, contentUrl and shareInfo stay null here; category_id
		// is read with optInt and widened to long.
		title = obj.optString("title");
		like = obj.optInt("is_like");
		categoryId = obj.optInt("category_id");
		subjectName = obj.optString( "subject_name");
		subjectId = obj.optInt( "subject_id");
		buyState = obj.optInt("is_buy");
		// tags
		JSONArray array = obj.optJSONArray("tags");
		// Null or empty tags leave the list null; entries that are not objects are skipped.
		if( null != array && 0 < array.length() ) {
			tags = new ArrayList<KnowledgeTag>();
			JSONObject tagObj;
			for( int i= 0; i < array.length(); i++ ){
				tagObj = array.optJSONObject(i);
				if( null != tagObj ) {
					tags.add( new KnowledgeTag( tagObj ) );
				}
			}
		}
		// Audio is created only when an audio object is present, otherwise it stays null.
		JSONObject audioObj = obj.optJSONObject("audio");
		if( null != audioObj ) {
			audio = new KnowledgeAudio( audioObj );
		}
	}

	public String getSubjectName() {
		return subjectName;
	}

	public void setLike(int like) {
		this.like = like;
	}

	public void setCategoryId(long categoryId) {
		this.categoryId = categoryId;
	}

	public void setSubjectName(String subjectName) {
		this.subjectName = subjectName;
	}

	/**
	 * CategoryInfo 返回的数据
	 */
	public final void fromJson( JSONObject obj) {
		// Does not touch title, so a title set earlier (for example by the list constructor)
		// survives a detail refresh.
		buyState = obj.optInt("is_buy");
		like = obj.optInt("is_like");
		categoryId = obj.optInt("category_id");
		subjectName = obj.optString( "subject_name");
		subjectId = obj.optInt( "subject_id");
		description = obj.optString("detail");
		contentUrl = obj.optString("content_url");

		// tags
		JSONArray array = obj.optJSONArray("tags");
		// When the detail has no tags, any list set earlier is kept instead of being cleared; the
		// same holds for audio and shareInfo below.
		if( null != array && 0 < array.length() ) {
			tags = new ArrayList<KnowledgeTag>();
			JSONObject tagObj;
			for( int i= 0; i < array.length(); i++ ){
				tagObj = array.optJSONObject(i);
				if( null != tagObj ) {
					tags.add( new KnowledgeTag( tagObj ) );
				}
			}
		}
		JSONObject audioObj = obj.optJSONObject("audio");
		if( null != audioObj ) {
			audio = new KnowledgeAudio( audioObj );
		}
		JSONObject shareObj = obj.optJSONObject("share_info");
		if( null != shareObj ) {
			// The share URL goes in the first slot, the title in the third and the content in the
			// fourth; the second slot is never set.
			shareInfo = new StringHolder();
			shareInfo.setFirst( shareObj.optString("url") );
			shareInfo.setThird( shareObj.optString("title") );
			shareInfo.setFourth( shareObj.optString("content") );
		}
	}

	public List< KnowledgeTag > getTags() {
		return tags;
	}

	public void setSubjectId(int subjectId) {
		this.subjectId = subjectId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public KnowledgeAudio getAudio() {
		return audio;
	}

	/**
	 * 是否没有被喜欢
	 */
	public boolean isNotLiked() {
		// Any like value other than 0 counts as liked.
		return like == 0;
	}

	public long getCategoryId() {
		return categoryId;
	}

	public int getSubjectId() {
		return subjectId;
	}

	public String getTitle() {
		return title;
	}

	public StringHolder getShareInfo() {
		return shareInfo;
	}

	public String getContentUrl() {
		return contentUrl;
	}

	public boolean isBought() {
		// Only buyState 1 counts as bought; getBuyState exposes the raw value for other states.
		return buyState == 1;
	}

	public int getBuyState() {
		return buyState;
	}
}
