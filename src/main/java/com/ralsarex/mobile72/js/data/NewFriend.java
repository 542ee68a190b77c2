/*
 * Plain holder for a friend request; fields are public with no setters, so callers fill them by
 * direct assignment.
 */
package com.ralsarex.mobile72.js.data;

/**
 * 待确认的好友申请。sts 为处理状态。
 */
public class NewFriend {

	public long userId;
	public String userName;
	public String avatar;
	public int userType;
	public int sts;

	public long getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getAvatar() {
		return avatar;
	}

	public int getUserType() {
		return userType;
	}

	public int getSts() {
		return sts;
	}
}
