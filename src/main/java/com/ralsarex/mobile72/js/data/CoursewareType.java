/*
 * Builds courseware type entries from server JSON, one object per array element in input order.
 * The checked flag and the shared class ids are UI state with no @DatabaseField mark, so they are
 * not stored.
 */
package com.ralsarex.mobile72.js.data;

import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoursewareType extends CoursewareBase {

	@DatabaseField
	public String typePic;

	@DatabaseField
	public int variety;
	
	// UI展示用
	public boolean isChecked = false;
	public List<String> classIds = new ArrayList<String>();
	
	public static CoursewareType parseFromJson(JSONObject jsonObj) {
		CoursewareType obj = new CoursewareType();
		
		obj.id = jsonObj.optString("typeId");
		obj.name = jsonObj.optString("typeName");
		obj.typePic = jsonObj.optString("typePic");
		obj.variety = jsonObj.optInt("variety");
		
		// Only the exact string "1" marks the entry checked. A missing key gives an empty string
		// from optString, so the entry is left unchecked.
		if(jsonObj.optString("isSelect").equals("1")){
			obj.isChecked = true;
		}else{
			obj.isChecked = false;
		}
		/** 分享班级Ids */
        try {
            // Each array element must be an object that holds classId. Any exception, such as one
            // from a non-object element, ends the loop and keeps the ids already added.
            if (jsonObj.has("classIds")) {
                JSONArray list = jsonObj.optJSONArray("classIds");
                if (list != null && list.length() > 0) {
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject gsonObj = list.optJSONObject(i);
                        String id = gsonObj.optString("classId");
                        obj.classIds.add(id);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
		
		return obj;
	}
	
	public static List<CoursewareType> parseFromJsonList(JSONArray jsonArray) {
		List<CoursewareType> list = new ArrayList<CoursewareType>();
		if(jsonArray != null && jsonArray.length() > 0) {
			for (int i = 0; i < jsonArray.length(); i++) {
				CoursewareType item = parseFromJson(jsonArray.optJSONObject(i));
				if(item != null) {
					list.add(item);
				}
			}
		}
		return list;
	}


}
