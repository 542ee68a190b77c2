/*
 * Stands in for the backend's class endpoints (http://service.example/educloud2/api/k12/...) that
 * TabClassFragment, ClassCreateActivity, ClassSearchActivity, ClassSettingActivity,
 * ClazzMemberFragment, ClazzJxhdInfoFragment,
 * SharetoClassActivity, WriteTalkActivity, TopicShareActivity, ChatSetClazzActivity and
 * ChatSetFriendActivity call (UnDisturb, updateClassroomInfo and exitGroup also for discussion groups):
 * getJoinedClassroomList, getRollAds, greatestTacherRec, uploadFileData, creatClassroom,
 * searchClassroomInfo, UnDisturb, IMNoDisturb, classroomIsRequireValidation, updateClassroomInfo,
 * exitGroup, dissolutionClassroom, getClassroomRemListByCId, deleteStudent, deleteParent,
 * approveJoinClassroom, getClassTaskId, classroomMessage, deleteMessage, batchDeleteMessage,
 * sendTalk, shareToClass.
 * Each works on the Store with the rules a class has: the signed-in user's role in a class is 0
 * (class admin: the creator, a teacher), 1 (teacher), 2 (parent of a student in it) or none; only
 * the admin changes the class's settings, answers join applications and removes members, only the
 * creator dissolves a class of its own (a school class is not dissolved), members read the class.
 */
package com.ralsarex.stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClassEndpoints {
	/** The user's role in a class (ClassRoom.userRole). */
	static final int ADMIN = 0;
	static final int TEACHER = 1;
	static final int PARENT = 2;
	static final int NONE = -1;

	/** Adds the endpoints to the API. */
	public static void register(Api api) {
		add(api, "getJoinedClassroomList", ClassEndpoints::getJoinedClassroomList);
		add(api, "getRollAds", ClassEndpoints::getRollAds);
		add(api, "greatestTacherRec", ClassEndpoints::greatestTacherRec);
		add(api, "uploadFileData", ClassEndpoints::uploadFileData);
		add(api, "creatClassroom", ClassEndpoints::creatClassroom);
		add(api, "searchClassroomInfo", ClassEndpoints::searchClassroomInfo);
		add(api, "UnDisturb", ClassEndpoints::unDisturb);
		add(api, "IMNoDisturb", ClassEndpoints::imNoDisturb);
		add(api, "classroomIsRequireValidation", ClassEndpoints::classroomIsRequireValidation);
		add(api, "updateClassroomInfo", ClassEndpoints::updateClassroomInfo);
		add(api, "exitGroup", ClassEndpoints::exitGroup);
		add(api, "dissolutionClassroom", ClassEndpoints::dissolutionClassroom);
		add(api, "getClassroomRemListByCId", ClassEndpoints::getClassroomRemListByCId);
		add(api, "deleteStudent", ClassEndpoints::deleteStudent);
		add(api, "deleteParent", ClassEndpoints::deleteParent);
		add(api, "approveJoinClassroom", ClassEndpoints::approveJoinClassroom);
		add(api, "getClassTaskId", ClassEndpoints::getClassTaskId);
		add(api, "classroomMessage", ClassEndpoints::classroomMessage);
		add(api, "deleteMessage", ClassEndpoints::deleteMessage);
		add(api, "batchDeleteMessage", ClassEndpoints::batchDeleteMessage);
		add(api, "sendTalk", ClassEndpoints::sendTalk);
		add(api, "shareToClass", ClassEndpoints::shareToClass);
	}

	/** Each endpoint needs a signed-in user and works on the store alone while it runs. */
	private static void add(Api api, String name, Api.Endpoint endpoint) {
		api.add(name, true, call -> {
			synchronized (call.store) {
				return endpoint.handle(call);
			}
		});
	}

	// ---- rules

	/** The signed-in user's role in the class: ADMIN, TEACHER, PARENT or NONE. */
	static int role(Api.Call call, Store.ClassInfo info) {
		Store.User user = call.user();
		if (call.session.role == Store.TEACHER) {
			if (!info.teachers.containsKey(user.id)) {
				return NONE;
			}
			return info.createPersonId == user.id ? ADMIN : TEACHER;
		}
		return children(call, info).isEmpty() ? NONE : PARENT;
	}

	/** The signed-in parent's children in the class. */
	static List<Store.Student> children(Api.Call call, Store.ClassInfo info) {
		List<Store.Student> list = new ArrayList<Store.Student>();
		if (call.session.role == Store.PARENT) {
			for (Store.Student s : call.store.classStudents(info.id)) {
				if (s.parents.contains(call.user().id)) {
					list.add(s);
				}
			}
		}
		return list;
	}

	/** The class of a parameter; refused when there is none. */
	static Store.ClassInfo classOf(Api.Call call, String param) {
		Store.ClassInfo info = call.store.classInfo(longParam(call, param));
		if (info == null) {
			throw new Api.Failure("班级不存在");
		}
		return info;
	}

	/** The class of a parameter, which the signed-in user must be a member of. */
	static Store.ClassInfo memberClass(Api.Call call, String param) {
		Store.ClassInfo info = classOf(call, param);
		if (role(call, info) == NONE) {
			throw new Api.Failure("您不是该班级成员");
		}
		return info;
	}

	/** The class of a parameter, which the signed-in user must be the admin of. */
	static Store.ClassInfo adminClass(Api.Call call, String param) {
		Store.ClassInfo info = classOf(call, param);
		if (role(call, info) != ADMIN) {
			throw new Api.Failure("只有班级管理员可以操作");
		}
		return info;
	}

	static long longParam(Api.Call call, String name) {
		try {
			return Long.parseLong(call.required(name).trim());
		} catch (NumberFormatException e) {
			throw new Api.Failure("参数 " + name + " 无效");
		}
	}

	/** A 0/1 switch parameter. */
	static int flag(Api.Call call, String name) {
		int value = call.intParam(name);
		if (value != 0 && value != 1) {
			throw new Api.Failure("参数 " + name + " 无效");
		}
		return value;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	// ---- class data as the app parses it

	/** A class (ClassRoom.parseClassRoom) as the signed-in user sees it. */
	static JSONObject classJson(Api.Call call, Store.ClassInfo info) throws Exception {
		Store store = call.store;
		int role = role(call, info);
		JSONObject c = new JSONObject();
		c.put("id", info.id);
		c.put("name", info.name);
		c.put("classroomNickName", info.name);
		c.put("avatar", info.avatar);
		c.put("classroomType", store.classroomType(info));
		c.put("userRole", role);
		c.put("isJoined", role == NONE ? 0 : 1);
		c.put("taskid", info.taskid);
		c.put("createPersonID", String.valueOf(info.createPersonId));
		Store.User creator = store.user(info.createPersonId);
		c.put("createPersonName", creator == null ? "" : creator.name);
		c.put("schoolName", store.classroomType(info) == Store.SCHOOL_CLASS ? store.schoolName : "");
		c.put("gradeId", String.valueOf(info.gradeId));
		c.put("classroomQrCode", "http://" + BackendServer.HOST + StaticFiles.PREFIX + "qr_class_" + info.id + ".png");
		c.put("unDisturb", store.unDisturb(call.user(), 0, info.id));
		c.put("isProhibitIM", store.isProhibitIM(info));
		c.put("validationState", store.validationState(info));
		c.put("memCount", info.teachers.size() + store.classStudents(info.id).size());
		JSONArray subjects = new JSONArray();
		if (role == ADMIN || role == TEACHER) {
			subjects.put(subject(store, call.user().id, info.teachers.get(call.user().id)));
		}
		c.put("subjectForClassList", subjects);
		return c;
	}

	/** A SubjectForClass: subjectId, subjectName, userId. */
	static JSONObject subject(Store store, long userId, String name) throws Exception {
		JSONObject s = new JSONObject();
		Long id = store.subjects.get(name);
		s.put("subjectId", String.valueOf(id == null ? 0 : id));
		s.put("subjectName", name == null ? "" : name);
		s.put("userId", String.valueOf(userId));
		return s;
	}

	// ---- the class tab

	/**
	 * getJoinedClassroomList: data [schools {schoolId, schoolName, gradeList [{gradeID, gradeName,
	 * classroomList}]}]: the school's classes the user is in (a principal: all of them) by grade,
	 * then the user's own classes under school 0 / grade "0".
	 */
	static JSONObject getJoinedClassroomList(Api.Call call) throws Exception {
		Store store = call.store;
		Map<Long, JSONArray> byGrade = new LinkedHashMap<Long, JSONArray>();
		JSONArray own = new JSONArray();
		boolean principal = call.session.role == Store.TEACHER && call.user().schoolPost == 5;
		for (Store.ClassInfo info : store.classes()) {
			if (role(call, info) == NONE && !(principal && store.classroomType(info) == Store.SCHOOL_CLASS)) {
				continue;
			}
			if (store.classroomType(info) == Store.SCHOOL_CLASS) {
				byGrade.computeIfAbsent(info.gradeId, g -> new JSONArray()).put(classJson(call, info));
			} else {
				own.put(classJson(call, info));
			}
		}
		JSONArray data = new JSONArray();
		if (!byGrade.isEmpty()) {
			JSONArray grades = new JSONArray();
			for (Map.Entry<Long, JSONArray> e : byGrade.entrySet()) {
				grades.put(grade(String.valueOf(e.getKey()), store.grades.getOrDefault(e.getKey(), ""), e.getValue()));
			}
			data.put(school(store.schoolId, store.schoolName, grades));
		}
		if (own.length() > 0) {
			data.put(school(0, "", new JSONArray().put(grade("0", "", own))));
		}
		return Api.ok("", data);
	}

	private static JSONObject school(long id, String name, JSONArray grades) throws Exception {
		JSONObject s = new JSONObject();
		s.put("schoolId", id);
		s.put("schoolName", name);
		s.put("gradeList", grades);
		return s;
	}

	private static JSONObject grade(String id, String name, JSONArray classes) throws Exception {
		JSONObject g = new JSONObject();
		g.put("gradeID", id);
		g.put("gradeName", name);
		g.put("classroomList", classes);
		return g;
	}

	/** getRollAds {radsType 0 banner | 2 floating}: advertisingList, the seed's ads of that type */
	static JSONObject getRollAds(Api.Call call) throws Exception {
		JSONObject answer = Api.ok("");
		answer.put("advertisingList", rollAds(call.store, call.intParam("radsType")));
		return answer;
	}

	/** The seed's ads of a type (AccountAdv rows); loginInfo sends the banner's (type 0) too. */
	static JSONArray rollAds(Store store, int type) {
		JSONArray list = new JSONArray();
		for (int i = 0; i < store.rollAds.length(); i++) {
			JSONObject ad = store.rollAds.optJSONObject(i);
			if (ad.optInt("radsType") == type) {
				list.put(ad);
			}
		}
		return list;
	}

	/** greatestTacherRec: teacherRecommendList, the seed's recommendations */
	static JSONObject greatestTacherRec(Api.Call call) throws Exception {
		JSONObject answer = Api.ok("");
		answer.put("teacherRecommendList", call.store.teacherRecommends);
		return answer;
	}

	/** uploadFileData (multipart, file field fileupload): fileUrl, where the file is served */
	static JSONObject uploadFileData(Api.Call call) throws Exception {
		Api.Upload upload = call.uploads.get("fileupload");
		if (upload == null || upload.bytes.length == 0) {
			throw new Api.Failure("没有上传文件");
		}
		String name = call.store.addUpload(upload.fileName, upload.bytes);
		JSONObject answer = Api.ok("上传成功");
		answer.put("fileUrl", "http://" + BackendServer.HOST + StaticFiles.PREFIX + name);
		return answer;
	}

	// ---- create, search

	/**
	 * creatClassroom {userID, classroomAvatar, classroomName (at most 12 characters),
	 * auditRequirements 0|1}: a teacher's own class, the teacher its admin; data: the class
	 */
	static JSONObject creatClassroom(Api.Call call) throws Exception {
		if (call.session.role != Store.TEACHER) {
			throw new Api.Failure("只有教师可以创建班级");
		}
		if (longParam(call, "userID") != call.user().id) {
			throw new Api.Failure("用户信息不符");
		}
		String name = call.param("classroomName").trim();
		if (name.isEmpty() || name.length() > 12) {
			throw new Api.Failure("班级名称须为1到12个字");
		}
		Store.ClassInfo info = call.store.addClass(call.user(), name, call.param("classroomAvatar"),
				flag(call, "auditRequirements"));
		return Api.ok("创建成功", classJson(call, info));
	}

	/** searchClassroomInfo {classroomId}: data: the class with that id, isJoined for the user */
	static JSONObject searchClassroomInfo(Api.Call call) throws Exception {
		if (!call.param("classroomId").trim().matches("\\d{1,18}")) {
			throw new Api.Failure("请输入正确的班级号");
		}
		return Api.ok("", classJson(call, classOf(call, "classroomId")));
	}

	// ---- settings

	/**
	 * UnDisturb {classId (the class, discussion group or friend id), taskId, type 0 class | 1
	 * discussion group | 2 friend, UnDisturbState 0|1}: the user's do-not-disturb setting for it
	 */
	static JSONObject unDisturb(Api.Call call) throws Exception {
		int type = call.intParam("type");
		long id = longParam(call, "classId");
		Store store = call.store;
		if (type == 0) {
			memberClass(call, "classId");
		} else if (type == 1) {
			Store.Discussion d = store.discussion(id);
			if (d == null || !d.members.containsKey(call.user().id)) {
				throw new Api.Failure("您不是该讨论组成员");
			}
		} else if (type == 2) {
			if (!store.areFriends(call.user(), store.user(id))) {
				throw new Api.Failure("对方不是您的好友");
			}
		} else {
			throw new Api.Failure("参数 type 无效");
		}
		store.setUnDisturb(call.user(), type, id, flag(call, "UnDisturbState"));
		return Api.ok("设置成功");
	}

	/** IMNoDisturb {classId, taskId, isProhibitIM 0 class chat on | 1 off}: the admin's switch */
	static JSONObject imNoDisturb(Api.Call call) throws Exception {
		Store.ClassInfo info = adminClass(call, "classId");
		call.store.setProhibitIM(info, flag(call, "isProhibitIM"));
		return Api.ok("设置成功");
	}

	/** classroomIsRequireValidation {classId, validationState 0|1}: whether joins wait for the admin */
	static JSONObject classroomIsRequireValidation(Api.Call call) throws Exception {
		Store.ClassInfo info = adminClass(call, "classId");
		call.store.setValidationState(info, flag(call, "validationState"));
		return Api.ok("设置成功");
	}

	/**
	 * updateClassroomInfo {id, name (at most 20 characters, no '), avatar ("" keeps it), type 0
	 * class | 1 discussion group}: a class's admin, or a group's member, renames it / sets its avatar
	 */
	static JSONObject updateClassroomInfo(Api.Call call) throws Exception {
		String name = call.param("name").trim();
		if (name.isEmpty() || name.length() > 20 || name.contains("'")) {
			throw new Api.Failure("名称须为1到20个字，且不能有特殊字符");
		}
		String avatar = call.param("avatar");
		int type = call.intParam("type");
		if (type == 0) {
			Store.ClassInfo info = adminClass(call, "id");
			info.name = name;
			if (!avatar.isEmpty()) {
				info.avatar = avatar;
			}
		} else if (type == 1) {
			Store.Discussion d = call.store.discussion(longParam(call, "id"));
			if (d == null || !d.members.containsKey(call.user().id)) {
				throw new Api.Failure("您不是该讨论组成员");
			}
			d.name = name;
			if (!avatar.isEmpty()) {
				d.avatar = avatar;
			}
		} else {
			throw new Api.Failure("参数 type 无效");
		}
		return Api.ok("更新成功");
	}

	/**
	 * exitGroup {id, type 0 class | 1 discussion group}: the user leaves it; a teacher leaves the
	 * class, a parent takes the children out of it; the creator of an own class or of a group
	 * dissolves it instead
	 */
	static JSONObject exitGroup(Api.Call call) throws Exception {
		int type = call.intParam("type");
		Store.User user = call.user();
		if (type == 0) {
			Store.ClassInfo info = memberClass(call, "id");
			int role = role(call, info);
			if (role == ADMIN && call.store.classroomType(info) == Store.OWN_CLASS) {
				throw new Api.Failure("您是班级创建者，请解散班级");
			}
			if (role == PARENT) {
				for (Store.Student s : children(call, info)) {
					s.classId = 0;
				}
			} else {
				info.teachers.remove(user.id);
			}
		} else if (type == 1) {
			Store.Discussion d = call.store.discussion(longParam(call, "id"));
			if (d == null || !d.members.containsKey(user.id)) {
				throw new Api.Failure("您不是该讨论组成员");
			}
			if (d.creator == user.id) {
				throw new Api.Failure("您是讨论组创建者，请解散讨论组");
			}
			synchronized (call.store) { // the relay reads the members under the store's lock
				d.members.remove(user.id);
			}
			call.store.setUnDisturb(user, 1, d.id, 0);
		} else {
			throw new Api.Failure("参数 type 无效");
		}
		return Api.ok("已退出");
	}

	/** dissolutionClassroom {id}: the creator (as teacher) takes an own class away */
	static JSONObject dissolutionClassroom(Api.Call call) throws Exception {
		Store.ClassInfo info = classOf(call, "id");
		if (call.session.role != Store.TEACHER || info.createPersonId != call.user().id) {
			throw new Api.Failure("只有班级创建者可以解散班级");
		}
		if (call.store.classroomType(info) == Store.SCHOOL_CLASS) {
			throw new Api.Failure("学校班级不能解散");
		}
		call.store.removeClass(info);
		return Api.ok("已解散");
	}

	// ---- members

	/**
	 * getClassroomRemListByCId {classroomID}: memberList, the teachers (memberRole 1 admin, 2
	 * teacher, with their subject; memberState 1 the teachers' join applications), the students
	 * (memberRole 3, memberState 0, with parentList) and their join applications (memberRole 3, memberState 1)
	 */
	static JSONObject getClassroomRemListByCId(Api.Call call) throws Exception {
		Store store = call.store;
		Store.ClassInfo info = memberClass(call, "classroomID");
		JSONArray list = new JSONArray();
		for (Map<Long, String> teachers : Arrays.asList(info.teachers, info.applicants)) {
			for (Map.Entry<Long, String> t : teachers.entrySet()) {
				Store.User teacher = store.user(t.getKey());
				if (teacher == null) {
					continue;
				}
				JSONObject m = SignInEndpoints.contact(store, call.user(), teacher, Store.TEACHER);
				m.put("memberRole", teacher.id == info.createPersonId ? 1 : 2);
				m.put("memberState", teachers == info.teachers ? 0 : 1);
				m.put("subjectForClassList", new JSONArray().put(subject(store, teacher.id, t.getValue())));
				list.put(m);
			}
		}
		for (Store.Student s : store.classStudents(info.id)) {
			list.put(studentMember(store, s, 0));
		}
		for (Store.Student s : store.applications(info.id)) {
			list.put(studentMember(store, s, 1));
		}
		JSONObject answer = Api.ok("");
		answer.put("memberList", list);
		return answer;
	}

	private static JSONObject studentMember(Store store, Store.Student s, int state) throws Exception {
		JSONObject m = new JSONObject();
		m.put("id", s.id);
		m.put("name", s.name);
		m.put("memberSex", s.sex);
		m.put("memberRole", 3);
		m.put("memberState", state);
		m.put("avatar", "");
		JSONArray parents = new JSONArray();
		for (long id : s.parents) {
			Store.User parent = store.user(id);
			if (parent != null) {
				JSONObject p = new JSONObject();
				p.put("parentId", String.valueOf(parent.id));
				p.put("parentName", parent.nickName);
				p.put("parentAvatar", parent.avatar);
				p.put("parentPhone", parent.phone);
				p.put("showPhone", 1);
				parents.put(p);
			}
		}
		m.put("parentList", parents);
		return m;
	}

	/** A student of the class (parameter studentId) that its admin may take out: not of a school class. */
	private static Store.Student removableStudent(Api.Call call, Store.ClassInfo info) {
		if (call.store.classroomType(info) == Store.SCHOOL_CLASS) {
			throw new Api.Failure("学校班级的成员不能删除");
		}
		Store.Student s = call.store.student(longParam(call, "studentId"));
		if (s == null || s.classId != info.id) {
			throw new Api.Failure("该学生不在本班");
		}
		return s;
	}

	/** deleteStudent {classroomId, studentId}: the admin takes the student out of an own class */
	static JSONObject deleteStudent(Api.Call call) throws Exception {
		Store.ClassInfo info = adminClass(call, "classroomId");
		removableStudent(call, info).classId = 0;
		return Api.ok("删除成功");
	}

	/** deleteParent {classroomId, studentId, parentId}: the admin takes a parent off the student */
	static JSONObject deleteParent(Api.Call call) throws Exception {
		Store.ClassInfo info = adminClass(call, "classroomId");
		Store.Student s = removableStudent(call, info);
		if (!s.parents.remove(Long.valueOf(longParam(call, "parentId")))) {
			throw new Api.Failure("该家长不是此学生的家长");
		}
		return Api.ok("删除成功");
	}

	/** approveJoinClassroom {classroomId, memberId, memberName, isApprove 1 approve | 2 refuse} */
	static JSONObject approveJoinClassroom(Api.Call call) throws Exception {
		Store.ClassInfo info = adminClass(call, "classroomId");
		int approve = call.intParam("isApprove");
		if (approve != 1 && approve != 2) {
			throw new Api.Failure("参数 isApprove 无效");
		}
		long memberId = longParam(call, "memberId");
		String subject = info.applicants.remove(memberId);
		if (subject != null) {
			if (approve == 1) {
				info.teachers.put(memberId, subject);
			}
			return Api.ok(approve == 1 ? "已同意" : "已拒绝");
		}
		for (Store.Student s : call.store.applications(info.id)) {
			if (s.id == memberId) {
				call.store.answerApplication(s, approve == 1);
				return Api.ok(approve == 1 ? "已同意" : "已拒绝");
			}
		}
		throw new Api.Failure("申请不存在或已处理");
	}

	/** getClassTaskId {classId}: taskId, the class chat's id (given one now if it has none) */
	static JSONObject getClassTaskId(Api.Call call) throws Exception {
		Store.ClassInfo info = memberClass(call, "classId");
		if (info.taskid == 0) {
			info.taskid = call.store.newTaskId();
		}
		JSONObject answer = Api.ok("");
		answer.put("taskId", info.taskid);
		return answer;
	}

	// ---- class messages

	/**
	 * classroomMessage {classroomId, queryRange 1 this month | 2 all}: data, the class's messages
	 * as JXBean rows: a teacher's sent messages (messageState 0) and the replies to the teacher; a
	 * parent's received messages whose time has come, one row per child (messageState 1)
	 */
	static JSONObject classroomMessage(Api.Call call) throws Exception {
		Store store = call.store;
		Store.ClassInfo info = memberClass(call, "classroomId");
		int range = call.intParam("queryRange");
		String month = now().substring(0, 7);
		Store.User user = call.user();
		boolean teacher = call.session.role == Store.TEACHER;
		JSONArray data = new JSONArray();
		for (Store.ClassMessage m : store.classMessages(info.id)) {
			if (m.deletedBy.contains(user.id) || range == 1 && !m.time.startsWith(month)) {
				continue;
			}
			if (teacher) {
				if (m.type == 6 ? m.receiverId == user.id : m.senderId == user.id) {
					Store.Student to = m.studentIds.size() == 1 ? store.student(m.studentIds.get(0)) : null;
					data.put(messageJson(store, m, m.type == 6 ? "1" : "0", to));
				}
			} else if (m.type != 6 && m.time.compareTo(now()) <= 0) {
				for (Store.Student child : children(call, info)) {
					if (m.studentIds.isEmpty() || m.studentIds.contains(child.id)) {
						data.put(messageJson(store, m, "1", child));
					}
				}
			}
		}
		return Api.ok("", data);
	}

	private static JSONObject messageJson(Store store, Store.ClassMessage m, String state, Store.Student to)
			throws Exception {
		JSONObject j = new JSONObject();
		j.put("id", m.id);
		j.put("smsMessageType", String.valueOf(m.type));
		j.put("messageState", state);
		j.put("classroomId", String.valueOf(m.classId));
		j.put("messageContent", m.content);
		Store.User sender = store.user(m.senderId);
		j.put("sendUserName", sender == null ? "" : sender.name);
		j.put("sendUserId", m.senderId);
		Store.ClassInfo info = store.classInfo(m.classId);
		j.put("recvUserName", to != null ? to.name : info == null ? "" : info.name);
		j.put("recvuserid", to != null ? String.valueOf(to.id) : "");
		j.put("subjectName", m.subject);
		j.put("recvTime", m.time);
		j.put("showTime", m.time);
		j.put("readFlag", 0);
		return j;
	}

	/**
	 * The message of id that the user may delete from the list: type "0" a message the teacher sent,
	 * "1" a message the user received (a parent's class message, a teacher's reply).
	 */
	private static Store.ClassMessage deletable(Api.Call call, String id, String type) {
		Store.ClassMessage m;
		try {
			m = call.store.classMessage(Long.parseLong(id.trim()));
		} catch (NumberFormatException e) {
			m = null;
		}
		Store.User user = call.user();
		if (m == null || m.deletedBy.contains(user.id)) {
			throw new Api.Failure("消息不存在");
		}
		boolean mine;
		if ("0".equals(type)) {
			mine = m.type != 6 && m.senderId == user.id;
		} else if ("1".equals(type)) {
			Store.ClassInfo info = call.store.classInfo(m.classId);
			mine = m.type == 6 ? m.receiverId == user.id : info != null && !children(call, info).isEmpty();
		} else {
			throw new Api.Failure("参数 type 无效");
		}
		if (!mine) {
			throw new Api.Failure("无权删除该消息");
		}
		return m;
	}

	/** Takes the message off the user's list; the sender's delete withdraws a message not yet due. */
	private static void delete(Api.Call call, Store.ClassMessage m, String type) {
		if ("0".equals(type) && m.time.compareTo(now()) > 0) {
			call.store.removeClassMessage(m);
		} else {
			m.deletedBy.add(call.user().id);
		}
	}

	/** deleteMessage {type 0 sent | 1 received, id, smsMessageType, time yyyyMM} */
	static JSONObject deleteMessage(Api.Call call) throws Exception {
		delete(call, deletable(call, call.required("id"), call.required("type")), call.required("type"));
		return Api.ok("删除成功");
	}

	/** batchDeleteMessage {type, id, smsMessageType, time}: comma lists as deleteMessage's, all or none */
	static JSONObject batchDeleteMessage(Api.Call call) throws Exception {
		String[] ids = call.required("id").split(",");
		String[] types = call.required("type").split(",");
		if (ids.length != types.length) {
			throw new Api.Failure("参数个数不一致");
		}
		List<Store.ClassMessage> list = new ArrayList<Store.ClassMessage>();
		for (int i = 0; i < ids.length; i++) {
			list.add(deletable(call, ids[i], types[i]));
		}
		for (int i = 0; i < list.size(); i++) {
			delete(call, list.get(i), types[i]);
		}
		return Api.ok("删除成功");
	}

	// ---- class circle

	/** The classes of a comma list, each one the user is a member of. */
	private static List<Store.ClassInfo> memberClasses(Api.Call call, String param) {
		List<Store.ClassInfo> list = new ArrayList<Store.ClassInfo>();
		for (String id : call.required(param).split(",")) {
			Store.ClassInfo info = null;
			try {
				info = call.store.classInfo(Long.parseLong(id.trim()));
			} catch (NumberFormatException e) {
				// not a class id
			}
			if (info == null || role(call, info) == NONE) {
				throw new Api.Failure("您不是所选班级的成员");
			}
			list.add(info);
		}
		return list;
	}

	private static Store.Talk talk(Api.Call call, Store.ClassInfo info, String content) {
		Store.Talk t = new Store.Talk();
		t.id = call.store.newId();
		t.classId = info.id;
		t.userId = call.user().id;
		t.role = call.session.role;
		t.type = call.param("type");
		t.content = content;
		t.picurl = call.param("picurl");
		t.time = now();
		return t;
	}

	/** sendTalk {classids, content, type, picurl, pic_w, pic_h}: a post in each class's circle */
	static JSONObject sendTalk(Api.Call call) throws Exception {
		String content = call.param("content").replace("\\n", "\n").trim();
		if (content.isEmpty() || content.length() > 255) {
			throw new Api.Failure("内容须为1到255个字");
		}
		for (Store.ClassInfo info : memberClasses(call, "classids")) {
			call.store.addTalk(talk(call, info, content));
		}
		return Api.ok("发表成功");
	}

	/** shareToClass {classIds, studentId, picurl, title, sub_title, content, url, type, id}: a share in each circle */
	static JSONObject shareToClass(Api.Call call) throws Exception {
		String title = call.required("title");
		for (Store.ClassInfo info : memberClasses(call, "classIds")) {
			Store.Talk t = talk(call, info, call.param("content"));
			t.title = title;
			t.url = call.param("url");
			call.store.addTalk(t);
		}
		return Api.ok("分享成功");
	}
}
