/*
 * ORMLite row and JSON parser for one home-school or office message. The server id is the primary
 * key, so storing the same message again targets the same row rather than adding one. The array
 * parser hands each object to the single-object parser with the same messageState, which lets a
 * caller mark a whole batch as received or sent. Missing JSON fields become 0 or empty text,
 * except showTime, which falls back to recvTime.
 */
package com.ralsarex.mobile72.js.data.http;

import com.j256.ormlite.field.DatabaseField;
import com.ralsarex.mobile72.js.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 家校互动消息（通知、作业、成绩、课件）和办公短信。smsMessageType 见 Consts.JxhdType；
 * messageState "1" 为收件，"0" 为发件。
 */
public class JXBean implements Serializable {
	private static final long serialVersionUID = -1735309458834213271L;

	/**
	 * A message without an id parses as 0, so all such messages share one key.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String smsMessageType;
	@DatabaseField
	private String messageState;
	@DatabaseField
	private String classroomId;
	@DatabaseField
	private String messageContent;
	@DatabaseField
	private String sendUserName;
	@DatabaseField
	private long sendUserId;
	@DatabaseField
	private String recvUserName;
	@DatabaseField
	private String recvuserid;
	@DatabaseField
	private String subjectName;
	@DatabaseField
	private String recvTime; // yyyy-MM-dd HH:mm:ss
	@DatabaseField
	private String showTime;
	@DatabaseField
	private int readFlag; // 0 未读

	// 批量操作时的勾选，不入库
	public boolean checked;

	/**
	 * messageState 不为空时所有消息都记为该状态，否则取应答里的 messageState。
	 */
	public static JXBean parseFromJson(JSONObject jsonObj, String messageState) {
		JXBean obj = new JXBean();
		obj.id = jsonObj.optLong("id");
		obj.smsMessageType = jsonObj.optString("smsMessageType");
		// Example: passing "0" makes every parsed item a sent message whatever the JSON says;
		// passing null or "" keeps the server's value.
		obj.messageState = StringUtils.isEmpty(messageState) ? jsonObj.optString("messageState") : messageState;
		obj.classroomId = jsonObj.optString("classroomId");
		obj.messageContent = jsonObj.optString("messageContent");
		obj.sendUserName = jsonObj.optString("sendUserName");
		obj.sendUserId = jsonObj.optLong("sendUserId");
		obj.recvUserName = jsonObj.optString("recvUserName");
		obj.recvuserid = jsonObj.optString("recvuserid");
		obj.subjectName = jsonObj.optString("subjectName");
		obj.recvTime = jsonObj.optString("recvTime");
		// When "showTime" is absent the parsed recvTime is used, which is itself "" if recvTime
		// was missing too.
		obj.showTime = jsonObj.optString("showTime", obj.recvTime);
		// Defaults to 0, so a message without the key counts as unread.
		obj.readFlag = jsonObj.optInt("readFlag");
		return obj;
	}

	public static List<JXBean> parseFromJson(JSONArray jsonArray, String messageState) {
		List<JXBean> list = new ArrayList<JXBean>();
		// A null or empty array gives an empty list, and entries that are not objects are skipped.
		if (jsonArray != null && jsonArray.length() > 0) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject item = jsonArray.optJSONObject(i);
				if (item != null) {
					list.add(parseFromJson(item, messageState));
				}
			}
		}
		return list;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getSmsMessageType() {
		return smsMessageType;
	}

	public void setSmsMessageType(String smsMessageType) {
		this.smsMessageType = smsMessageType;
	}

	public String getMessageState() {
		return messageState;
	}

	public void setMessageState(String messageState) {
		this.messageState = messageState;
	}

	public String getClassroomId() {
		return classroomId;
	}

	public void setClassroomId(String classroomId) {
		this.classroomId = classroomId;
	}

	public String getMessageContent() {
		return messageContent;
	}

	public void setMessageContent(String messageContent) {
		this.messageContent = messageContent;
	}

	public String getSendUserName() {
		return sendUserName;
	}

	public void setSendUserName(String sendUserName) {
		this.sendUserName = sendUserName;
	}

	public void setSendUserId(long sendUserId) {
		this.sendUserId = sendUserId;
	}

	public String getRecvUserName() {
		return recvUserName;
	}

	public void setRecvUserName(String recvUserName) {
		this.recvUserName = recvUserName;
	}

	public String getRecvuserid() {
		return recvuserid;
	}

	public void setSubjectName(String subjectName) {
		this.subjectName = subjectName;
	}

	public String getRecvTime() {
		return recvTime;
	}

	public void setRecvTime(String recvTime) {
		this.recvTime = recvTime;
	}

	public String getShowTime() {
		return showTime;
	}

	public int getReadFlag() {
		return readFlag;
	}

	public void setReadFlag(int readFlag) {
		this.readFlag = readFlag;
	}
}
