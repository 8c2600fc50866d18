/*
 * Holds one subject's id, name and selection flag. A subject is built directly, from a single JSON
 * object, or in bulk from a JSON array by parseSubjects. Both JSON paths read only subject_id and
 * name, so selected starts false and changes only through setSelected.
 */
package com.belrefen.account;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 科目
 * 
 */
public class Subject {
	// 科目id
	private int subjectId;
	// 科目名
	private String name;
	// 该科目是否被选中
	private boolean selected;

	public Subject() {
	}

	public Subject(int subjectId, String name) {
		this.subjectId = subjectId;
		this.name = name;
	}

	public Subject(JSONObject obj) {
		subjectId = obj.optInt("subject_id");
		name = obj.optString("name");
	}

	/**
	 * A missing key becomes 0 or an empty name through optInt and optString. An empty array gives
	 * an empty list.
	 */
	public static List<Subject> parseSubjects(String json) {
		List<Subject> list = new ArrayList<Subject>();
		try {
			Subject subject;
			JSONArray array = new JSONArray(json);
			int length = array.length();
			JSONObject obj;
			for (int i = 0; i < length; i++) {
				obj = array.getJSONObject(i);
				subject = new Subject();
				subject.subjectId = obj.optInt("subject_id");
				subject.name = obj.optString("name");
				list.add(subject);
			}
		} catch (JSONException e) {
			// A malformed array or any element that is not an object throws away the partial list,
			// so the caller gets null rather than an empty list.
			list = null;
		}
		return list;
	}

	public int getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(int subjectId) {
		this.subjectId = subjectId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getName() {
		return name;
	}

	public boolean isSelected() {
		return selected;
	}

}
