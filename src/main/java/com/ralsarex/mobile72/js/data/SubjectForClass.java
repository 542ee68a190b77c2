/*
 * Parses the subjects of one class from JSON and tags each subject with the class id supplied by
 * the caller. The class id is never read from the JSON elements.
 */
package com.ralsarex.mobile72.js.data;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 班级下科目数据
 */
public class SubjectForClass implements Serializable {

	@DatabaseField
	public String id;

	@DatabaseField
	public String name;

	@DatabaseField
	public String classId;

	@DatabaseField
	public String userId; // 用户Id

	public static SubjectForClass parseJson(JSONObject jsonObj, String classId) throws JSONException {
		SubjectForClass object = new SubjectForClass();
		// The JSON keys are subjectId and subjectName; optString turns missing keys into empty
		// strings.
		object.id = jsonObj.optString("subjectId");
		object.name = jsonObj.optString("subjectName");
		object.userId = jsonObj.optString("userId");
		object.classId = classId;
		return object;
	}

	public static List<SubjectForClass> parseFromJson(JSONArray jsonArray, String classId) throws JSONException {
		List<SubjectForClass> list = new ArrayList<SubjectForClass>();
		// A null or empty array gives an empty list rather than null.
		if (jsonArray != null && jsonArray.length() > 0) {
			for (int i = 0; i < jsonArray.length(); i++) {
				SubjectForClass object = parseJson(jsonArray.optJSONObject(i), classId);
				if (object != null) {
					list.add(object);
				}
			}
		}
		return list;
	}
}
