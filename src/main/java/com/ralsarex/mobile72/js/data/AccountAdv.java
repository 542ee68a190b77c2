/*
 * Holds one advertisement record that is filled from a server JSON object and stored as an ORMLite
 * row keyed by id. getAdvPicUrl reads stored rows back through the DAO from DataHelper and filters
 * them by radsType.
 */
package com.ralsarex.mobile72.js.data;

import com.j256.ormlite.field.DatabaseField;
import com.ralsarex.mobile72.js.datasource.DataHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountAdv {

	/**
	 * Returns the first stored row whose radsType column matches, or null when none match or the
	 * query throws SQLException, which is only printed.
	 */
	public static AccountAdv getAdvPicUrl(DataHelper mHelper, int radsType) {
		AccountAdv data = null;
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			// The int is passed as its decimal string, so 3 is matched as "3".
			map.put("radsType", String.valueOf(radsType));
			List<AccountAdv> list = mHelper.getAccountAdvDao()
					.queryForFieldValues(map);
			if (list.size() > 0) {
				data = list.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Primary key, so rows with the same id refer to one record.
	 */
	@DatabaseField(id = true)
	public String id;
	@DatabaseField
	public int radsType;
	@DatabaseField
	public String picUrl;
	@DatabaseField
	public String actionUrl;
	@DatabaseField
	public int monitorParam;
	@DatabaseField
	public String title;
	@DatabaseField
	public int timeout;
	@DatabaseField
	public int type;
	@DatabaseField
	public int subid;

	/**
	 * Missing keys become "" for strings and 0 for ints. Nothing is validated.
	 */
	public static AccountAdv parseFromJson(JSONObject jsonObj) {
		AccountAdv obj = new AccountAdv();
		obj.id = jsonObj.optString("id");
		obj.radsType = jsonObj.optInt("radsType");
		obj.picUrl = jsonObj.optString("picUrl");
		obj.actionUrl = jsonObj.optString("actionUrl");
		obj.monitorParam = jsonObj.optInt("monitorParam");
		obj.title = jsonObj.optString("title");
		obj.timeout = jsonObj.optInt("timeout");
		obj.type = jsonObj.optInt("type");
		obj.subid = jsonObj.optInt("subid");
		return obj;
	}

	/**
	 * Returns an empty list for a null or empty array. Otherwise it keeps the array order.
	 */
	public static List<AccountAdv> parseFromJsonList(JSONArray jsonArray) {
		List<AccountAdv> list = new ArrayList<AccountAdv>();
		if (jsonArray == null || jsonArray.length() <= 0) {
			return list;
		}
		AccountAdv item;
		for (int i = 0; i < jsonArray.length(); i++) {
			item = AccountAdv.parseFromJson(jsonArray.optJSONObject(i));
			if (item != null) {
				list.add(item);
			}
		}
		return list;
	}
}
