/*
 * ORMLite-mapped class, built from server JSON either as a grade's class array or as the single
 * class in a create or search reply, both through parseClassRoom. Parsing stamps each class with
 * the current account's login name taken from BaseApplication, and getAccountClassRoomList filters
 * on that name. A class parsed while no account is stored therefore has a null loginName and never
 * matches. Subjects arrive in subjectForClassList, and getDefaultSubject falls back to the
 * SubjectForClass table when that list is empty.
 */
package com.ralsarex.mobile72.js.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.datasource.DataHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 班级。loginName 为所属登录帐号，userRole 为帐号在班级里的角色（0、1、2 为已加入）。
 */
public class ClassRoom {

	/**
	 * The primary key, so the table holds one row per class id.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String name;
	@DatabaseField
	private String classroomNickName;
	@DatabaseField
	private String avatar;
	@DatabaseField
	private int classroomType; // 0 学校班级，1 互联网班级
	@DatabaseField
	private int userRole;
	@DatabaseField
	private long taskid; // 班级聊天群 id
	@DatabaseField
	private String createPersonID;
	@DatabaseField
	private String createPersonName;
	@DatabaseField
	private String schoolName;
	@DatabaseField
	private String gradeId;
	@DatabaseField
	private String classroomQrCode;
	@DatabaseField
	private int unDisturb;
	@DatabaseField
	private int isProhibitIM; // 0 允许班级聊天
	@DatabaseField
	private int validationState; // 加入是否需要验证
	@DatabaseField
	private int isJoined;
	@DatabaseField
	private int memCount;
	@DatabaseField
	private String loginName;

	// 界面用，不入库
	private int unreadCount;
	private boolean hasReply;
	/**
	 * Not stored, so instances read from the database always start with this empty list.
	 */
	public List<SubjectForClass> subjectForClassList = new ArrayList<SubjectForClass>();

	/**
	 * 解析一个班级对象；loginName 取当前帐号，isJoined 没下发时取 defJoined。
	 */
	private static ClassRoom parseClassRoom(JSONObject jsonObj, String gradeId, int defJoined) {
		ClassRoom obj = new ClassRoom();
		obj.id = jsonObj.optLong("id");
		obj.name = jsonObj.optString("name");
		// The nickname falls back to the name when the key is missing; for example, {"name":"Class
		// 3"} gives the nickname "Class 3".
		obj.classroomNickName = jsonObj.optString("classroomNickName", obj.name);
		obj.avatar = jsonObj.optString("avatar");
		obj.classroomType = jsonObj.optInt("classroomType");
		obj.userRole = jsonObj.optInt("userRole");
		obj.taskid = jsonObj.optLong("taskid");
		obj.createPersonID = jsonObj.optString("createPersonID");
		obj.createPersonName = jsonObj.optString("createPersonName");
		obj.schoolName = jsonObj.optString("schoolName");
		// An explicit gradeId, such as the grade being listed, overrides the JSON value. parseJson
		// passes null so that the JSON value is used.
		obj.gradeId = gradeId != null ? gradeId : jsonObj.optString("gradeId");
		obj.classroomQrCode = jsonObj.optString("classroomQrCode");
		obj.unDisturb = jsonObj.optInt("unDisturb");
		obj.isProhibitIM = jsonObj.optInt("isProhibitIM");
		obj.validationState = jsonObj.optInt("validationState");
		// defJoined applies only when the key is absent. Grade lists pass 1, and parseJson passes
		// the caller's value.
		obj.isJoined = jsonObj.optInt("isJoined", defJoined);
		obj.memCount = jsonObj.optInt("memCount");
		// Depends on the application's current account at the moment of parsing, not on the
		// account the response was requested for.
		AccountData account = BaseApplication.getInstance().getDefaultAccount();
		if (account != null) {
			obj.loginName = account.getLoginname();
		}
		try {
			// Subjects are keyed by the class id as a string. If parsing throws, the list keeps
			// its initial empty value.
			obj.subjectForClassList = SubjectForClass.parseFromJson(jsonObj.optJSONArray("subjectForClassList"),
					String.valueOf(obj.id));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * 年级下的班级列表。
	 */
	public static List<ClassRoom> parseFromJson(JSONArray jsonArray, String gradeId) {
		List<ClassRoom> list = new ArrayList<ClassRoom>();
		if (jsonArray != null && jsonArray.length() > 0) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject item = jsonArray.optJSONObject(i);
				if (item != null) {
					// Classes inside a grade list count as joined unless the JSON says otherwise.
					list.add(parseClassRoom(item, gradeId, 1));
				}
			}
		}
		return list;
	}

	/**
	 * 创建、搜索班级的应答：班级在 data 里。isJoined 为应答没说明时的加入状态。
	 */
	public static ClassRoom parseJson(JSONObject response, int isJoined) {
		return parseClassRoom(response.optJSONObject("data"), null, isJoined);
	}

	/**
	 * 帐号已加入的班级（角色 0、1、2），按类型、角色、名称排列。
	 */
	public static List<ClassRoom> getAccountClassRoomList(DataHelper mHelper, AccountData account) {
		List<ClassRoom> list = new ArrayList<ClassRoom>();
		// With no account, the result is empty and no query is run.
		if (account == null) {
			return list;
		}
		try {
			QueryBuilder<ClassRoom, Integer> builder = mHelper.getClassRoomData().queryBuilder();
			// Roles 0, 1 and 2 are the joined roles. The sort puts school classes (type 0) before
			// internet classes (type 1), then orders by role and finally by name.
			builder.where().eq("loginName", account.getLoginname()).and().in("userRole", 0, 1, 2);
			builder.orderBy("classroomType", true);
			builder.orderBy("userRole", true);
			builder.orderBy("name", true);
			// A query failure is printed and leaves the empty list as the result.
			list = builder.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 按班级 id 取，没有或出错时为 null。
	 */
	public static ClassRoom getClassroomData(DataHelper mHelper, long id) {
		try {
			// queryForFirst returns null when no row has this id.
			return mHelper.getClassRoomData().queryBuilder().where().eq("id", id).queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getGradeName(DataHelper mHelper, String gradeId) {
		// Delegates to Grade; the fields of this instance are not used.
		return Grade.getGradeName(mHelper, gradeId);
	}

	/**
	 * 帐号在本班的第一个科目：先看解析带来的列表，再查 SubjectForClass 表。
	 */
	public SubjectForClass getDefaultSubject() {
		// Objects parsed from JSON use their own list. Objects loaded from the table always have
		// an empty list and fall through to the query.
		if (subjectForClassList != null && subjectForClassList.size() > 0) {
			return subjectForClassList.get(0);
		}
		try {
			// classId is stored as a string, hence String.valueOf(id). The first matching row is
			// returned, with no ordering applied.
			return BaseApplication.getInstance().mHelper.getSubjectForClassDao().queryBuilder()
					.where().eq("classId", String.valueOf(id)).queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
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

	public String getClassroomNickName() {
		return classroomNickName;
	}

	public void setClassroomNickName(String classroomNickName) {
		this.classroomNickName = classroomNickName;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public int getClassroomType() {
		return classroomType;
	}

	public void setClassroomType(int classroomType) {
		this.classroomType = classroomType;
	}

	public int getUserRole() {
		return userRole;
	}

	public void setUserRole(int userRole) {
		this.userRole = userRole;
	}

	public long getTaskid() {
		return taskid;
	}

	public void setTaskid(long taskid) {
		this.taskid = taskid;
	}

	public String getCreatePersonID() {
		return createPersonID;
	}

	public String getCreatePersonName() {
		return createPersonName;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public String getGradeId() {
		return gradeId;
	}

	public String getClassroomQrCode() {
		return classroomQrCode;
	}

	public int getUnDisturb() {
		return unDisturb;
	}

	public void setUnDisturb(int unDisturb) {
		this.unDisturb = unDisturb;
	}

	public int getIsProhibitIM() {
		return isProhibitIM;
	}

	public void setIsProhibitIM(int isProhibitIM) {
		this.isProhibitIM = isProhibitIM;
	}

	public int getValidationState() {
		return validationState;
	}

	public void setValidationState(int validationState) {
		this.validationState = validationState;
	}

	public int getIsJoined() {
		return isJoined;
	}

	public void setMemCount(int memCount) {
		this.memCount = memCount;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public boolean isHasReply() {
		return hasReply;
	}

	public void setHasReply(boolean hasReply) {
		this.hasReply = hasReply;
	}
}
