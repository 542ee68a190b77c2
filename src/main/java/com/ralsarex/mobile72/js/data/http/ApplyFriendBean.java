/*
 * Serializable search result with public fields and a setter only for type, so the add state can
 * be changed in place, for example to 2 once a request is sent.
 */
package com.ralsarex.mobile72.js.data.http;

import java.io.Serializable;

/**
 * 查找好友、手机通讯录里的一个结果。type 为添加状态（2 已申请，待对方确认）。
 */
public class ApplyFriendBean implements Serializable {
	private static final long serialVersionUID = 2285637190012754471L;

	public long userId;
	public String phone;
	public String avater;
	public int type;

	public long getUserId() {
		return userId;
	}

	public String getPhone() {
		return phone;
	}

	public String getAvater() {
		return avater;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
