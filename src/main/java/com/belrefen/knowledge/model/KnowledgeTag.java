/*
 * Represents a label that is read from two differently shaped JSON sources. The constructor reads
 * topic tags (tag, sortid, tag_id), and fromJson reads classify entries (title,
 * category_classify_id, subject_id). Both write the id into tagId.
 */
package com.belrefen.knowledge.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 标签
 */
public class KnowledgeTag implements Serializable {

	private int tagId;
	private int sortId;
	private int subjectId;
	private String name;
	private boolean categoryTab;

	public KnowledgeTag() {
	}

	public KnowledgeTag( JSONObject obj ){
		// sortId is filled only on this path; subjectId stays 0 here.
		name = obj.optString("tag");
		sortId = obj.optInt("sortid");
		tagId = obj.optInt( "tag_id");
	}

	public String getName() {
		return name;
	}

	public void setTagId(int tagId) {
		this.tagId = tagId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void fromJson( JSONObject obj ){
		// Classify shape: sortId is left unchanged, and categoryTab is never set from JSON, only
		// through its setter.
		name = obj.optString("title");
		tagId = obj.optInt( "category_classify_id");
		subjectId = obj.optInt( "subject_id");
	}

	public void setCategoryTab(boolean categoryTab) {
		this.categoryTab = categoryTab;
	}

	public int getTagId() {
		return tagId;
	}

	public boolean isCategoryTab() {
		return categoryTab;
	}
}
