/*
 * Turns server JSON into Contact rows and reads and updates them through the ORMLite DAO from
 * DataHelper. The three list parsers share parseContact for the common fields and the pinyin sort
 * key, then each tags the contact its own way: friends get the current account's loginName, class
 * members get the class id in usertype plus parents and subjects, and discussion members get the
 * group id in taskid and discussMemberId 1. The query and update helpers filter on those same
 * tags, so a parser's tagging and its matching query must change together. Every database method
 * prints an SQLException and returns null, an empty list, or nothing.
 */
package com.ralsarex.mobile72.js.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.datasource.DataHelper;
import com.ralsarex.mobile72.js.utils.PinYinUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人：好友、通讯录、班级成员（usertype 存班级 id）和讨论组成员（discussMemberId=1）。
 * id、name、usertype 等基本列来自 GroupContact。
 */
public class Contact extends GroupContact {
	private static final long serialVersionUID = 3391752405734926712L;

	/** showPhone 为此值时显示手机号 */
	public static final int PHONE_SHOW = 1;

	@DatabaseField
	private String loginName; // 所属登录帐号
	@DatabaseField
	private int receiveMessage = 1; // 0 不接收消息
	@DatabaseField
	private String schoolId;
	@DatabaseField
	private String schoolName;
	@DatabaseField
	private String sortKey;
	@DatabaseField
	private String categoryLabel;
	@DatabaseField
	private String taskid; // 聊天群 id
	@DatabaseField
	private int unDisturb;
	@DatabaseField
	private int showPhone;
	@DatabaseField
	private int discussMemberId; // 1 讨论组成员
	@DatabaseField
	public int memberSex;

	public boolean isParentsMember; // 是当前登录家长的孩子
	private List<Parent> parentList = new ArrayList<Parent>();
	public List<SubjectForClass> subjectForClassList = new ArrayList<SubjectForClass>();

	/**
	 * 联系人通用字段；拼音排序键取不出时为 "#"。
	 */
	private static Contact parseContact(JSONObject jsonObj) {
		Contact obj = new Contact();
		obj.id = jsonObj.optLong("id");
		obj.name = jsonObj.optString("name");
		obj.usertype = jsonObj.optInt("usertype");
		obj.avatar = jsonObj.optString("avatar");
		obj.phone = jsonObj.optString("phone");
		obj.type = jsonObj.optInt("type");
		obj.memberRole = jsonObj.optInt("memberRole");
		obj.memberState = jsonObj.optInt("memberState");
		obj.memberSex = jsonObj.optInt("memberSex");
		// Only receiveMessage has an explicit default; the other optInt calls fall back to 0 and
		// optString to empty text when a key is absent.
		obj.receiveMessage = jsonObj.optInt("receiveMessage", 1);
		obj.schoolId = jsonObj.optString("schoolId");
		obj.schoolName = jsonObj.optString("schoolName");
		obj.taskid = jsonObj.optString("taskid");
		obj.unDisturb = jsonObj.optInt("unDisturb");
		obj.showPhone = jsonObj.optInt("showPhone");
		String sortKey = "#";
		try {
			sortKey = PinYinUtils.initSortKey(obj.name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		obj.sortKey = sortKey;
		// The label is computed from whichever key survived, so a failed conversion gives the
		// label of "#".
		obj.categoryLabel = PinYinUtils.getCategoryLabel(sortKey);
		return obj;
	}

	/**
	 * 好友/通讯录列表，记在当前帐号名下。
	 */
	public static List<Contact> parseFromJson(JSONArray jsonArray) {
		List<Contact> list = new ArrayList<Contact>();
		// The account is read once for the whole list; with no account the contacts are still
		// returned, but loginName stays null and the loginName query in
		// getContactforSortandTypeKey will not match them.
		AccountData account = BaseApplication.getInstance().getDefaultAccount();
		// A null or empty array gives an empty list, and entries that are not objects are skipped
		// because optJSONObject returns null for them.
		if (jsonArray != null && jsonArray.length() > 0) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject item = jsonArray.optJSONObject(i);
				if (item != null) {
					Contact contact = parseContact(item);
					if (account != null) {
						contact.loginName = account.getLoginname();
					}
					list.add(contact);
				}
			}
		}
		return list;
	}

	/**
	 * 班级成员：usertype 记班级 id，带家长列表（memId 为成员 id）和任教科目。
	 */
	public static List<Contact> parseFromJsonByClassMember(JSONArray jsonArray, long classId) {
		List<Contact> list = new ArrayList<Contact>();
		if (jsonArray != null && jsonArray.length() > 0) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject item = jsonArray.optJSONObject(i);
				if (item != null) {
					Contact contact = parseContact(item);
					// The class id is narrowed to int and stored in usertype, which is how
					// getClassRoomContactData and updateColumn find these rows again; only ids
					// within int range come back unchanged.
					contact.usertype = (int) classId;
					// The member's id is passed as text so each Parent is tied to this member.
					contact.parentList = Parent.parseFromJsonList(item.optJSONArray("parentList"),
							String.valueOf(contact.id));
					// If the subject parser throws, the error is printed and the empty list set at
					// the field stays, so the member is still added.
					try {
						contact.subjectForClassList = SubjectForClass.parseFromJson(
								item.optJSONArray("subjectForClassList"), String.valueOf(classId));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					list.add(contact);
				}
			}
		}
		return list;
	}

	/**
	 * 讨论组成员，discussMemberId 记为 1。
	 */
	public static List<Contact> parseFromJsonByDiscussionMember(JSONArray jsonArray, long discussionGroupId) {
		List<Contact> list = new ArrayList<Contact>();
		if (jsonArray != null && jsonArray.length() > 0) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject item = jsonArray.optJSONObject(i);
				if (item != null) {
					Contact contact = parseContact(item);
					// The group id overwrites any taskid from the JSON, and discussMemberId 1 is
					// the value getDiscussionContactData filters on.
					contact.taskid = String.valueOf(discussionGroupId);
					contact.discussMemberId = 1;
					list.add(contact);
				}
			}
		}
		return list;
	}

	/**
	 * 按 id 和 usertype 取第一条，没有或出错时为 null。
	 */
	public static Contact getContactData(DataHelper mHelper, long id, int usertype) {
		try {
			// Both id and usertype are needed because one person can be stored once per class
			// (usertype holding the class id) and again as a friend.
			return mHelper.getContactData().queryBuilder().where().eq("id", id).and().eq("usertype", usertype)
					.queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 只作为讨论组成员存下的联系人。
	 */
	public static Contact getDiscussionContactData(DataHelper mHelper, long id, int usertype) {
		try {
			return mHelper.getContactData().queryBuilder().where().eq("id", id).and().eq("usertype", usertype)
					.and().eq("discussMemberId", 1).queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 班级成员（usertype 为班级 id）。
	 */
	public static List<Contact> getClassRoomContactData(DataHelper mHelper, long classId) {
		List<Contact> list = new ArrayList<Contact>();
		try {
			// classId is compared as a long against the int column written by
			// parseFromJsonByClassMember.
			list = mHelper.getContactData().queryBuilder().where().eq("usertype", classId).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 帐号的好友（usertype 1、2），按拼音排序键排列。
	 */
	public static List<Contact> getContactforSortandTypeKey(DataHelper mHelper, AccountData account) {
		List<Contact> list = new ArrayList<Contact>();
		try {
			QueryBuilder<Contact, Integer> builder = mHelper.getContactData().queryBuilder();
			// Only this login's rows with usertype 1 or 2 match, so class members are left out
			// unless their class id is itself 1 or 2.
			builder.orderBy("sortKey", true).where().eq("loginName", account.getLoginname()).and()
					.in("usertype", 1, 2);
			list = builder.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Writes the unDisturb value already on the object; set the field before calling.
	 */
	public static void updateUnDisturb(DataHelper mHelper, Contact contact) {
		updateColumn(mHelper, contact, "unDisturb", contact.unDisturb);
	}

	/**
	 * Writes the object's current discussMemberId, so set it first; 1 makes the row visible to
	 * getDiscussionContactData.
	 */
	public static void updatediscussionGroupId(DataHelper mHelper, Contact contact) {
		updateColumn(mHelper, contact, "discussMemberId", contact.discussMemberId);
	}

	/** 把存下的这个联系人（id 和 usertype 相同的行）的一列改为 value */
	private static void updateColumn(DataHelper mHelper, Contact contact, String column, int value) {
		try {
			UpdateBuilder<Contact, Integer> builder = mHelper.getContactData().updateBuilder();
			// Every stored row with this id and usertype is changed; if none exists the update
			// does nothing and raises no error.
			builder.where().eq("id", contact.id).and().eq("usertype", contact.usertype);
			builder.updateColumnValue(column, value);
			builder.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 第一个任教科目，没有时为 null。
	 */
	public SubjectForClass getDefaultSubject() {
		if (subjectForClassList != null && subjectForClassList.size() > 0) {
			return subjectForClassList.get(0);
		}
		return null;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getUsertype() {
		return usertype;
	}

	public void setUsertype(int usertype) {
		this.usertype = usertype;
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

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getMemberRole() {
		return memberRole;
	}

	public int getMemberState() {
		return memberState;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public int getReceiveMessage() {
		return receiveMessage;
	}

	public void setReceiveMessage(int receiveMessage) {
		this.receiveMessage = receiveMessage;
	}

	public String getSchoolId() {
		return schoolId;
	}

	public String getSortKey() {
		return sortKey;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	public String getCategoryLabel() {
		return categoryLabel;
	}

	public void setCategoryLabel(String categoryLabel) {
		this.categoryLabel = categoryLabel;
	}

	public String getTaskid() {
		return taskid;
	}

	public void setTaskid(String taskid) {
		this.taskid = taskid;
	}

	public int getUnDisturb() {
		return unDisturb;
	}

	public void setUnDisturb(int unDisturb) {
		this.unDisturb = unDisturb;
	}

	public int getShowPhone() {
		return showPhone;
	}

	public void setDiscussMemberId(int discussMemberId) {
		this.discussMemberId = discussMemberId;
	}

	public List<Parent> getParentList() {
		return parentList;
	}

	public void setParentList(List<Parent> parentList) {
		this.parentList = parentList;
	}
}
