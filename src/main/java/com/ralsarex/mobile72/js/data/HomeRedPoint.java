/*
 * ORMLite row for one unread marker, keyed by the generated _id because id repeats across rows;
 * type holds TYPE_JXHD or TYPE_OFFICESMS.
 */
package com.ralsarex.mobile72.js.data;

import com.j256.ormlite.field.DatabaseField;

/**
 * 首页红点：一条未读消息一行。id 为班级 id（办公短信为 0），role 为收到时的身份。
 */
public class HomeRedPoint {

	/** 家校互动（班级）消息 */
	public static final int TYPE_JXHD = 1;
	/** 办公短信 */
	public static final int TYPE_OFFICESMS = 2;

	@DatabaseField(generatedId = true)
	public long _id;
	@DatabaseField
	public long id;
	@DatabaseField
	public int type;
	@DatabaseField
	public int role;
	@DatabaseField
	public boolean isRead;
	@DatabaseField
	public long userId;
}
