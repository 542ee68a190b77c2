/*
 * ORMLite-mapped child of a parent account with a JSON parser. parseFromJsonList turns the
 * studentData array of the login response into AccountChild objects, skipping entries that are not
 * JSON objects.
 */
package com.ralsarex.mobile72.js.data;

import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 家长帐号下的孩子。id 不是主键：登录时第一个孩子记为 1，没有孩子的家长记一行 -100（家校互动）。
 */
public class AccountChild {

	@DatabaseField(generatedId = true)
	public long _id;
	@DatabaseField
	public int id;
	@DatabaseField
	public String name;
	@DatabaseField
	public int xxt_type;
	@DatabaseField
	public int defaultChild;
	@DatabaseField
	public long userid; // 所属帐号的 userId

	// 选择孩子界面的行类型，不入库
	public int showType;

	public static AccountChild parseFromJson(JSONObject jsonObj) {
		AccountChild obj = new AccountChild();
		// optInt yields 0 for missing keys, so an absent id or defaultChild reads as 0.
		obj.id = jsonObj.optInt("id");
		obj.name = jsonObj.optString("name");
		obj.xxt_type = jsonObj.optInt("xxt_type");
		obj.defaultChild = jsonObj.optInt("defaultChild");
		return obj;
	}

	public static List<AccountChild> parseFromJsonList(JSONArray jsonArray) {
		List<AccountChild> list = new ArrayList<AccountChild>();
		// A null or empty array gives an empty list, never null.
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
}
