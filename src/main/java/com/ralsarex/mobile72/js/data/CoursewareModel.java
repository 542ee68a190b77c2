/*
 * Fills the shared id and name from coursewareId and coursewareName.
 */
package com.ralsarex.mobile72.js.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoursewareModel extends CoursewareBase {
	/**
	 * Because optString returns "" for a missing key, an absent coursewareId replaces the default
	 * "0" with "".
	 */
	public static CoursewareModel parseFromJson(JSONObject jsonObj) {
		CoursewareModel obj = new CoursewareModel();
		obj.id = jsonObj.optString("coursewareId");
		obj.name = jsonObj.optString("coursewareName");
		return obj;
	}

	/**
	 * Returns an empty list for null or empty input. Otherwise it converts each element in order.
	 */
	public static List<CoursewareModel> parseFromJsonList(JSONArray jsonArray) {
		List<CoursewareModel> list = new ArrayList<CoursewareModel>();
		if (jsonArray == null || jsonArray.length() <= 0) {
			return list;
		}
		CoursewareModel item;
		for (int i = 0; i < jsonArray.length(); i++) {
			item = CoursewareModel.parseFromJson(jsonArray.optJSONObject(i));
			if (item != null) {
				list.add(item);
			}
		}
		return list;
	}
}
