/*
 * ORMLite row for one message-center entry. The id is generated on insert, so saving the same push
 * twice makes two rows. isOffline and readFlag are ints compared with 1 and 0 rather than
 * booleans.
 */
package com.ralsarex.mobile72.js.data;

import com.j256.ormlite.field.DatabaseField;

/**
 * 消息中心的一条推送消息。messageType 为 Consts.ChatId 里的编号，jsonStr 为推送原文。
 */
public class PushMessage {

	@DatabaseField(generatedId = true)
	public long id;
	@DatabaseField
	public int messageType;
	@DatabaseField
	public String content;
	@DatabaseField
	public String jsonStr;
	@DatabaseField
	public int isOffline; // 1 离线消息
	@DatabaseField
	public int readFlag; // 0 未读
	/**
	 * Stored as text, so ordering by this column sorts by string, not by time value.
	 */
	@DatabaseField
	public String time;
	/**
	 * userId and userType are text columns, so queries must compare them against strings.
	 */
	@DatabaseField
	public String userId;
	@DatabaseField
	public String userType;

	public long getId() {
		return id;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getJsonStr() {
		return jsonStr;
	}

	public int getIsOffline() {
		return isOffline;
	}

	public int getReadFlag() {
		return readFlag;
	}

	public void setReadFlag(int readFlag) {
		this.readFlag = readFlag;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
