/*
 * Holds one discovery feed entry parsed from server JSON, with every field kept as a string and
 * stored through ORM annotations. The list parser turns each array element into one entry in input
 * order, and a missing key gives an empty string rather than null.
 */
package com.ralsarex.mobile72.js.data;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindData  implements Serializable{
	private static final long serialVersionUID = 100125L;
	/**
	 * Primary key taken from the JSON id, so two entries with the same id map to one row.
	 */
	@DatabaseField(id = true)
	public String id;
	@DatabaseField
	public String foundType;
	@DatabaseField
	public String foundName;
	@DatabaseField
	public String time;
	@DatabaseField
	public String picUrl;
	@DatabaseField
	public String detailUrl;
	@DatabaseField
	public String commentsUrl;
	@DatabaseField
	public String myCommentUrl;

	public static FindData parseFromJson(JSONObject jsonObj) {
		FindData data = new FindData();
		data.id = jsonObj.optString("id");
		data.foundType = jsonObj.optString("foundType");
		data.foundName = jsonObj.optString("foundName");
		data.time = jsonObj.optString("time");
		data.picUrl = jsonObj.optString("picUrl");
		data.detailUrl = jsonObj.optString("detailUrl");
		data.commentsUrl = jsonObj.optString("commentsUrl");
		data.myCommentUrl = jsonObj.optString("myCommentUrl");
		return data;
	}

	public static List<FindData> parseFromJsonList(JSONArray jsonArray) {
		List<FindData> list = new ArrayList<FindData>();
		if (jsonArray != null && jsonArray.length() > 0) {
			for (int i = 0; i < jsonArray.length(); i++) {
				FindData clazz = parseFromJson(jsonArray
						.optJSONObject(i));
				if (clazz != null) {
					list.add(clazz);
				}
			}
		}
		return list;
	}
}
