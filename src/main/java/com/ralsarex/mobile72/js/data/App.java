/*
 * Parses entries of the login response's appList into ORMLite-mapped App objects. Entries that are
 * not JSON objects are skipped, and a null or empty array gives an empty list.
 */
package com.ralsarex.mobile72.js.data;

import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 登录时下发的应用列表（loginInfo 的 appList），只入库。
 */
public class App {

	@DatabaseField
	public String appId;
	@DatabaseField
	public String appName;
	@DatabaseField
	public String appIcon;
	@DatabaseField
	public String appUrl;

	public static App parseFromJson(JSONObject jsonObj) {
		App obj = new App();
		// Missing keys become "", never null.
		obj.appId = jsonObj.optString("appId");
		obj.appName = jsonObj.optString("appName");
		obj.appIcon = jsonObj.optString("appIcon");
		obj.appUrl = jsonObj.optString("appUrl");
		return obj;
	}

	public static List<App> parseFromJsonList(JSONArray jsonArray) {
		List<App> list = new ArrayList<App>();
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
