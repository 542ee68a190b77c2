/*
 * Maps one subscription summary from JSON into a row object stored through ORMLite, with id as the
 * primary key.
 */
package com.ralsarex.mobile72.js.data;

import com.j256.ormlite.field.DatabaseField;

import org.json.JSONObject;

public class SubscriptionMessage {

	@DatabaseField(id = true)
	public String id; // 订阅ID
	@DatabaseField
	public String face;// 订阅图像
	@DatabaseField
	public String title;// 标题
	@DatabaseField
	public String content;// 内容
	@DatabaseField
	public long date;// 发送时间
	@DatabaseField
	public int count;// 订阅号里的消息数量

	/**
	 * Returns null for a null object; otherwise each missing key falls back to "" for the text
	 * fields or 0 for date and count, so a missing key never leaves a field null.
	 */
	public static SubscriptionMessage parseFromJson(JSONObject jobj) {
		if (jobj == null) {
			return null;
		}
		SubscriptionMessage data = new SubscriptionMessage();
		data.id = jobj.optString("id", "");
		data.face = jobj.optString("face", "");
		data.title = jobj.optString("title", "");
		data.content = jobj.optString("content", "");
		data.date = jobj.optLong("date", 0);
		data.count = jobj.optInt("count", 0);
		return data;
	}
}
