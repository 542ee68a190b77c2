/*
 * Parses pull settings from JSON into rows that hold one flag per smsmessagetype. Missing numbers
 * become 0 through optInt.
 */
package com.ralsarex.mobile72.js.data;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OTTPullData  implements Serializable{
	private static final long serialVersionUID = 100125L;
	@DatabaseField
	public int flag;

	/**
	 * Primary key, so no two stored rows share a message type.
	 */
	@DatabaseField(id = true)
	public int smsmessagetype;

	public static OTTPullData parseFromJson(JSONObject jsonObj) {
		OTTPullData data = new OTTPullData();
		data.flag = jsonObj.optInt("flag");
		data.smsmessagetype = jsonObj.optInt("smsmessagetype");
		return data;
	}

	public static List<OTTPullData> parseFromJsonList(JSONArray jsonArray) {
		List<OTTPullData> list = new ArrayList<OTTPullData>();
		if (jsonArray != null && jsonArray.length() > 0) {
			for (int i = 0; i < jsonArray.length(); i++) {
				OTTPullData clazz = parseFromJson(jsonArray.optJSONObject(i));
				if (clazz != null) {
					list.add(clazz);
				}
			}
		}
		return list;
	}

}
