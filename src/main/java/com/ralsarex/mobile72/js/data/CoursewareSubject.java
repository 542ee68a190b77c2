/*
 * Fills the shared id and name from subjectId and subjectName.
 */
package com.ralsarex.mobile72.js.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoursewareSubject extends CoursewareBase {
	/**
	 * Because optString returns "" for a missing key, an absent subjectId replaces the default "0"
	 * with "".
	 */
	public static CoursewareSubject parseFromJson(JSONObject jsonObj) {
		CoursewareSubject obj = new CoursewareSubject();
		obj.id = jsonObj.optString("subjectId");
		obj.name = jsonObj.optString("subjectName");
		return obj;
	}

	/**
	 * Returns an empty list for null or empty input. Otherwise it converts each element in order.
	 */
	public static List<CoursewareSubject> parseFromJsonList(JSONArray jsonArray) {
		List<CoursewareSubject> list = new ArrayList<CoursewareSubject>();
		if (jsonArray == null || jsonArray.length() <= 0) {
			return list;
		}
		CoursewareSubject item;
		for (int i = 0; i < jsonArray.length(); i++) {
			item = parseFromJson(jsonArray.optJSONObject(i));
			if (item != null) {
				list.add(item);
			}
		}
		return list;
	}
}
