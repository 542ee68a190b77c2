/*
 * ORMLite-mapped login account together with the parser for the loginInfo data object.
 * parseFromJson fills the stored columns and the in-memory lists (children, contacts, ads, apps,
 * found items) in one pass, tagging each contact with the login name. updateAccountSet writes the
 * four receive flags to every row sharing the account's userId.
 */
package com.ralsarex.mobile72.js.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.ralsarex.mobile72.js.datasource.DataHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 登录帐号，一个登录名一行。defaultUser=1 的是当前帐号，lastLoginUser=1 的是上次登录的帐号。
 */
public class AccountData {

	/**
	 * The primary key. Saving a freshly parsed object therefore replaces the stored row for that
	 * login name.
	 */
	@DatabaseField(id = true)
	public String loginname;
	/**
	 * Not set by parseFromJson; setLoginpwd must be called before saving, or the stored value is
	 * overwritten with null.
	 */
	@DatabaseField
	public String loginpwd;
	@DatabaseField
	public String token;
	@DatabaseField
	public long userId;
	@DatabaseField
	public int userType; // 1教师 2学生 3家长 4组长 5校长
	@DatabaseField
	public String userName;
	@DatabaseField
	public String avatar;
	@DatabaseField
	public String phone;
	@DatabaseField
	public String loadingImg; // 闪屏图片地址
	@DatabaseField
	public String officeSmsMenu = "0"; // "1" 显示办公短信
	@DatabaseField
	public int defaultUser;
	@DatabaseField
	public int lastLoginUser;
	@DatabaseField
	public int lastLoginRole; // 上次登录的身份 1教师 3家长
	@DatabaseField
	public int doubleType; // 1 有教师家长双重身份
	@DatabaseField
	public long loginDate;
	/**
	 * The receive flags default to 1 both here and in parsing, so a response without them leaves
	 * every kind of message enabled.
	 */
	@DatabaseField
	public int receive_jxhd = 1; // 接收家校互动
	@DatabaseField
	public int receive_chat = 1; // 接收聊天
	@DatabaseField
	public int receive_ott = 1; // 接收推送
	@DatabaseField
	public int recvImAPNS = 1;

	// 以下只在登录时随 loginInfo 返回，不入 AccountData 表
	public List<AccountChild> studentData = new ArrayList<AccountChild>();
	public List<Contact> addressBookList = new ArrayList<Contact>();
	public List<AccountAdv> advertisingList = new ArrayList<AccountAdv>();
	public List<App> applist = new ArrayList<App>();
	public List<Found> foundList = new ArrayList<Found>();

	/**
	 * 解析 loginInfo 的 data。通讯录联系人都记在 loginName 名下。
	 */
	public static AccountData parseFromJson(JSONObject jsonObj, String loginName) {
		// A missing data object yields null instead of an empty account.
		if (jsonObj == null) {
			return null;
		}
		AccountData obj = new AccountData();
		// The login name comes from the caller, because the response does not supply it.
		// defaultUser, lastLoginUser, lastLoginRole and loginDate stay 0 until the setters are
		// called.
		obj.loginname = loginName;
		// optString returns "" for a missing key, so the string fields end up "" rather than null.
		obj.token = jsonObj.optString("token");
		obj.userId = jsonObj.optLong("userId");
		obj.userType = jsonObj.optInt("userType");
		obj.userName = jsonObj.optString("userName");
		obj.avatar = jsonObj.optString("avatar");
		obj.phone = jsonObj.optString("phone");
		obj.loadingImg = jsonObj.optString("loadingImg");
		// Missing officeSmsMenu keeps the "0" default, which means the office SMS menu is hidden.
		obj.officeSmsMenu = jsonObj.optString("officeSmsMenu", "0");
		obj.doubleType = jsonObj.optInt("doubleType");
		obj.receive_jxhd = jsonObj.optInt("receive_jxhd", 1);
		obj.receive_chat = jsonObj.optInt("receive_chat", 1);
		obj.receive_ott = jsonObj.optInt("receive_ott", 1);
		obj.recvImAPNS = jsonObj.optInt("recvImAPNS", 1);
		obj.studentData = AccountChild.parseFromJsonList(jsonObj.optJSONArray("studentData"));
		obj.addressBookList = Contact.parseFromJson(jsonObj.optJSONArray("addressBookList"));
		// Each contact is tagged with the owning login name so that contacts of different accounts
		// can be told apart.
		for (Contact contact : obj.addressBookList) {
			contact.setLoginName(loginName);
		}
		obj.advertisingList = AccountAdv.parseFromJsonList(jsonObj.optJSONArray("advertisingList"));
		obj.applist = App.parseFromJsonList(jsonObj.optJSONArray("appList"));
		obj.foundList = Found.parseFromJsonList(jsonObj.optJSONArray("foundList"));
		return obj;
	}

	/**
	 * 把帐号的接收设置写回该用户的所有行（教师、家长身份共用）。
	 */
	public static void updateAccountSet(DataHelper mHelper, AccountData account) throws Exception {
		// Matches on userId rather than the primary key, so every stored login row of that user
		// gets the same four flags. Other columns are not touched, and a database failure
		// propagates to the caller.
		UpdateBuilder<AccountData, Integer> builder = mHelper.getAccountDao().updateBuilder();
		builder.where().eq("userId", account.userId);
		builder.updateColumnValue("receive_jxhd", account.receive_jxhd);
		builder.updateColumnValue("receive_chat", account.receive_chat);
		builder.updateColumnValue("receive_ott", account.receive_ott);
		builder.updateColumnValue("recvImAPNS", account.recvImAPNS);
		builder.update();
	}

	public long getUserId() {
		return userId;
	}

	public int getUserType() {
		return userType;
	}

	public String getLoginname() {
		return loginname;
	}

	public void setLoginname(String loginname) {
		this.loginname = loginname;
	}

	public void setLoginpwd(String loginpwd) {
		this.loginpwd = loginpwd;
	}

	public String getToken() {
		return token;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getPhone() {
		return phone;
	}

	public String getLoadingImg() {
		return loadingImg;
	}

	public String getOfficeSmsMenu() {
		return officeSmsMenu;
	}

	public void setDefaultUser(int defaultUser) {
		this.defaultUser = defaultUser;
	}

	public void setLastLoginUser(int lastLoginUser) {
		this.lastLoginUser = lastLoginUser;
	}

	public void setLoginDate(long loginDate) {
		this.loginDate = loginDate;
	}

	public List<AccountChild> getStudentData() {
		return studentData;
	}
}
