/*
 * Parses discovery entries from server JSON into ORM-annotated objects. parseFromJsonList creates
 * one object per array element, in the same order.
 */
package com.ralsarex.mobile72.js.data;

import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Found {

	/**
	 * Has no id = true mark, unlike the id field in FindData.
	 */
	@DatabaseField
	public String id;

	/**
	 * Read with optInt, so a missing or non-numeric foundType becomes 0.
	 */
	@DatabaseField
	public int foundType;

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


	/**
	 * Missing string keys become empty strings, never null.
	 */
	public static Found parseFromJson(JSONObject jsonObj) {
		Found obj = new Found();
		obj.id = jsonObj.optString("id");
		obj.foundType = jsonObj.optInt("foundType");
		obj.foundName = jsonObj.optString("foundName");
		obj.time = jsonObj.optString("time");
		obj.picUrl = jsonObj.optString("picUrl");
		obj.detailUrl = jsonObj.optString("detailUrl");
		obj.commentsUrl = jsonObj.optString("commentsUrl");
		obj.myCommentUrl = jsonObj.optString("myCommentUrl");
		return obj;
	}
	
	/**
	 * 解析发现信息列表
	 * 
	 * @param jsonArray
	 * @return
	 */
	public static List<Found> parseFromJsonList(JSONArray jsonArray) {
		List<Found> list = new ArrayList<Found>();
		if(jsonArray != null && jsonArray.length() > 0) {
			for (int i = 0; i < jsonArray.length(); i++) {
				Found item = parseFromJson(jsonArray.optJSONObject(i));
				if(item != null) {
					list.add(item);
				}
			}
		}
		return list;
	}

}
