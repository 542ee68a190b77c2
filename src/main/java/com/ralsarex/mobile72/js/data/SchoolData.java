/*
 * ORMLite row for one school keyed by schoolId, with parsers that build it from JSON and attach
 * its grades. Only schoolId and schoolName are columns, so gradeList and schContact are empty on
 * schools read back from the table.
 */
package com.ralsarex.mobile72.js.data;

import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 学校，下有年级（gradeList）；校园通讯录按学校挂联系人（schContact）。
 */
public class SchoolData {

	@DatabaseField(id = true)
	public long schoolId;
	@DatabaseField
	public String schoolName;

	// 不入库
	public List<Grade> gradeList = new ArrayList<Grade>();
	private List<Contact> schContact = new ArrayList<Contact>();

	public static SchoolData parseFromJson(JSONObject jsonObj) {
		SchoolData obj = new SchoolData();
		obj.schoolId = jsonObj.optLong("schoolId");
		obj.schoolName = jsonObj.optString("schoolName");
		// The school id is passed to each Grade as text; a missing schoolId parses as 0, so its
		// grades get "0".
		obj.gradeList = Grade.parseFromJsonList(jsonObj.optJSONArray("gradeList"), String.valueOf(obj.schoolId));
		return obj;
	}

	public static List<SchoolData> parseFromJsonList(JSONArray jsonArray) {
		List<SchoolData> list = new ArrayList<SchoolData>();
		// A null or empty array gives an empty list, and entries that are not objects are skipped.
		if (jsonArray != null && jsonArray.length() > 0) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject item = jsonArray.optJSONObject(i);
				if (item != null) {
					list.add(parseFromJson(item));
				}
			}
		}
		return list;
	}

	public long getSchoolId() {
		return schoolId;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public List<Contact> getSchContact() {
		return schContact;
	}

	public void setSchContact(List<Contact> schContact) {
		this.schContact = schContact;
	}
}
