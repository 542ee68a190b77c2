/*
 * Describes one bottom tab: its title plus image URLs for the pressed and normal states, read from
 * JSON singly or as an array. The drawable built for the tab is set elsewhere and kept out of Java
 * serialization.
 */
package com.ralsarex.mobile72.js.data;

import android.graphics.drawable.StateListDrawable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabbarData implements Serializable {
	private static final long serialVersionUID =100125L;
	public String tabBarTitle;
	public String tabBarImagePressUrl;
	public String tabBarImageUrl;
	/**
	 * Transient, so it is skipped when serialized and is null again after deserialization;
	 * parseFromJson never fills it.
	 */
	public transient StateListDrawable stateListDrawable;
	
	public static TabbarData parseFromJson(JSONObject jsonObj) {
		TabbarData clazz = new TabbarData();
		clazz.tabBarTitle = jsonObj.optString("tabBarTitle");
		clazz.tabBarImagePressUrl = jsonObj.optString("tabBarImagePressUrl");
		clazz.tabBarImageUrl = jsonObj.optString("tabBarImageUrl");
		return clazz;
	}
	
	/**
	 * Always returns a list, empty when the array is null or has no entries, with items in the
	 * array's order.
	 */
	public static List<TabbarData> parseFromJsonList(JSONArray jsonArray) {
		List<TabbarData> list = new ArrayList<TabbarData>();
		if (jsonArray != null && jsonArray.length() > 0) {
			for (int i = 0; i < jsonArray.length(); i++) {
				TabbarData clazz = TabbarData.parseFromJson(jsonArray
						.optJSONObject(i));
				if (clazz != null)
					list.add(clazz);
			}
		}
		return list;
	}
	
}
