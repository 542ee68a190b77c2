/*
 * Fills the shared id and name from gradeId and gradeName.
 */
package com.ralsarex.mobile72.js.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoursewareGrade extends CoursewareBase {
	/**
	 * Because optString returns "" for a missing key, an absent gradeId replaces the default "0"
	 * with "".
	 */
	public static CoursewareGrade parseFromJson(JSONObject jsonObj) {
		CoursewareGrade obj = new CoursewareGrade();
		obj.id = jsonObj.optString("gradeId");
		obj.name = jsonObj.optString("gradeName");
		return obj;
	}

	/**
	 * Returns an empty list for null or empty input. Otherwise it converts each element in order.
	 */
	public static List<CoursewareGrade> parseFromJsonList(JSONArray jsonArray) {
		List<CoursewareGrade> list = new ArrayList<CoursewareGrade>();
		if (jsonArray == null || jsonArray.length() <= 0) {
			return list;
		}
		CoursewareGrade item;
		for (int i = 0; i < jsonArray.length(); i++) {
			item = parseFromJson(jsonArray.optJSONObject(i));
			if (item != null) {
				list.add(item);
			}
		}
		return list;
	}


}
