/*
 * Holds one recommended teaching resource as an ORMLite row keyed by recomID, filled from a JSON
 * object or from each object of a JSON array. The array parser feeds each entry to the
 * single-object parser and keeps the array's order.
 */
package com.ralsarex.mobile72.js.data;

import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeacherRecommend {

	@DatabaseField(id = true)
	public String recomID;// 资源ID
	@DatabaseField
	public String recomUrl;// 资源Url
	@DatabaseField
	public String recomContent;// 标题
	@DatabaseField
	public long recomViewNum;// 浏览量
	@DatabaseField
	public long recomClassNum;//点击量
	@DatabaseField
	public String recomSource;//来源
	@DatabaseField
	public int recomType;//收藏状态
	@DatabaseField
	public String recomPic;// 资源封面URL
	@DatabaseField
	public String recomGrade;//年级
	@DatabaseField
	public String recomSubject;//学科
	@DatabaseField
	public int variety;//格式
	@DatabaseField
	public String learnPeriod;//学段
	/**
	 * Uses org.json opt getters without fallbacks, so a missing text key becomes "" and a missing
	 * number becomes 0; recomType and variety are read as int, the two counters as long.
	 */
	public static TeacherRecommend parseFromJson(JSONObject jsonObj) {
		TeacherRecommend obj = new TeacherRecommend();
		obj.recomID = jsonObj.optString("recomID");
		obj.recomUrl = jsonObj.optString("recomUrl");
		obj.recomType = jsonObj.optInt("recomType");
		obj.recomPic = jsonObj.optString("recomPic");
		obj.recomContent = jsonObj.optString("recomContent");
		obj.recomViewNum = jsonObj.optLong("recomViewNum");
		obj.recomClassNum = jsonObj.optLong("recomClassNum");
		obj.recomSource = jsonObj.optString("recomSource");
		obj.recomGrade = jsonObj.optString("recomGrade");
		obj.recomSubject = jsonObj.optString("recomSubject");
		obj.variety = jsonObj.optInt("variety");
		obj.learnPeriod = jsonObj.optString("learnPeriod");
		return obj;
	}

	/**
	 * Returns a new list in every case; a null or empty array gives an empty list rather than
	 * null.
	 */
	public static List<TeacherRecommend> parseFromJsonList(JSONArray array) {
		List<TeacherRecommend> list = new ArrayList<TeacherRecommend>();
		if (array != null && array.length() > 0) {
			for (int i = 0; i < array.length(); i++) {
				TeacherRecommend jxEdit = TeacherRecommend
						.parseFromJson(array.optJSONObject(i));
				if (jxEdit != null) {
					list.add(jxEdit);
				}
			}
		}
		return list;
	}
}
