/*
 * Fills the shared id and name from semesterId and semesterName.
 */
package com.ralsarex.mobile72.js.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoursewareSemester extends CoursewareBase {
	/**
	 * Because optString returns "" for a missing key, an absent semesterId replaces the default
	 * "0" with "".
	 */
	public static CoursewareSemester parseFromJson(JSONObject jsonObj) {
		CoursewareSemester obj = new CoursewareSemester();
		obj.id = jsonObj.optString("semesterId");
		obj.name = jsonObj.optString("semesterName");
		return obj;
	}

	/**
	 * Returns an empty list for null or empty input. Otherwise it converts each element in order.
	 */
	public static List<CoursewareSemester> parseFromJsonList(JSONArray jsonArray) {
		List<CoursewareSemester> list = new ArrayList<CoursewareSemester>();
		if (jsonArray == null || jsonArray.length() <= 0) {
			return list;
		}
		CoursewareSemester item;
		for (int i = 0; i < jsonArray.length(); i++) {
			item = parseFromJson(jsonArray.optJSONObject(i));
			if (item != null) {
				list.add(item);
			}
		}
		return list;
	}
}
