/*
 * Parses grades from JSON, tags each with the school id given by the caller, and parses its
 * classrooms. Classrooms are handed to ClassRoom.parseFromJson together with this grade's id.
 * getGradeName reads a grade name back from the local table.
 */
package com.ralsarex.mobile72.js.data;

import com.j256.ormlite.field.DatabaseField;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.datasource.DataHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Grade {

	@DatabaseField(id = true)
	public String gradeId;

	@DatabaseField
	public String gradeName;

	@DatabaseField
	public String schoolId; // 所属学校ID

	// UI 展示
	public List<ClassRoom> classroomList = new ArrayList<ClassRoom>();

	public static Grade parseFromJson(JSONObject jsonObj, String schoolId) {
		Grade obj = new Grade();

		// The JSON key is "gradeID" with capital letters, unlike the gradeId field.
		obj.gradeId = jsonObj.optString("gradeID");
		obj.gradeName = jsonObj.optString("gradeName");
		obj.schoolId = schoolId;

		// If classroom parsing throws, the message is logged and classroomList keeps its empty
		// initial list.
		try {
			JSONArray classList = jsonObj.optJSONArray("classroomList");
			obj.classroomList = ClassRoom.parseFromJson(classList, obj.gradeId);
		} catch (Exception ex) {
			LogUtils.e(ex.getMessage());
		}

		return obj;
	}

	public static List<Grade> parseFromJsonList(JSONArray jsonArray, String schoolId) {
		List<Grade> list = new ArrayList<Grade>();
		if (jsonArray != null && jsonArray.length() > 0) {
			for (int i = 0; i < jsonArray.length(); i++) {
				Grade item = parseFromJson(jsonArray.optJSONObject(i), schoolId);
				if (item != null) {
					list.add(item);
				}
			}
		}

		return list;
	}

	public static String getGradeName(DataHelper mHelper, String gradeId) {
		String gradeName = null;
		List<Grade> list = null;
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("gradeId", gradeId);
			// Returns the name from the first row matching gradeId, or null when none matches or
			// the query fails.
			list = mHelper.getGradeDao().queryForFieldValues(map);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (list != null && list.size() > 0) {
			gradeName = list.get(0).gradeName;
		}
		return gradeName;
	}
}
