/*
 * Stands in for the backend's home-school message endpoints (http://service.example/educloud2/api/k12/...)
 * that JxhdSendKejianFragment, JxhdSendMessageFragment (homework / notice), SelectSchoolContactActivity,
 * SelectReceiverActivity, JxhdSelectKejianActivity, JxhdOfficeSmsActivity, JxhdOfficeSmsSendActivity,
 * ClazzJxhdInfoFragment and TabClassFragment call: getHomeSchoolGroupInfo, sendMessage,
 * homeAndSchoolEditAgin, deleteMessage / batchDeleteMessage of office SMS, coursewareDefaultList,
 * coursewareTypeList, coursewareList, getOfficeGroupInfo, sendOfficeMessage, getOfficeMessageList,
 * officeMessageEditAgin.
 * Each works on the Store: a teacher sends to the classes he teaches (a Store.ClassMessage per
 * class, which ClassEndpoints' classroomMessage lists to the class's parents, with what the send
 * gave in Store.sentDetails), office SMS go to the members of the seed's office groups
 * (Store.officeMessages), a delete hides an office SMS from the deleter's list (or withdraws a
 * timed one not yet shown; class messages are ClassEndpoints' to delete), the courseware lists
 * come from the seed's "courseware".
 */
package com.ralsarex.stub;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class JxhdEndpoints {
	/** Rows of a page of the courseware lists. */
	static final int PAGE_SIZE = 10;
	/** ret of a send whose class is no longer the teacher's; the app has the receivers chosen again. */
	static final int RET_CLASS_CHANGED = 2;
	/** ret of a send to a student who is no longer in the class; the app has the receivers chosen again. */
	static final int RET_MEMBER_CHANGED = 3;

	/** Adds the endpoints to the API. */
	public static void register(Api api) {
		api.add("getHomeSchoolGroupInfo", true, JxhdEndpoints::getHomeSchoolGroupInfo);
		api.add("sendMessage", true, JxhdEndpoints::sendMessage);
		api.add("homeAndSchoolEditAgin", true, JxhdEndpoints::homeAndSchoolEditAgin);
		// after ClassEndpoints: office SMS are deleted here, class messages there
		api.add("deleteMessage", true, JxhdEndpoints::deleteMessage);
		api.add("batchDeleteMessage", true, JxhdEndpoints::batchDeleteMessage);
		api.add("coursewareDefaultList", true, JxhdEndpoints::coursewareDefaultList);
		api.add("coursewareTypeList", true, JxhdEndpoints::coursewareTypeList);
		api.add("coursewareList", true, JxhdEndpoints::coursewareList);
		api.add("getOfficeGroupInfo", true, JxhdEndpoints::getOfficeGroupInfo);
		api.add("sendOfficeMessage", true, JxhdEndpoints::sendOfficeMessage);
		api.add("getOfficeMessageList", true, JxhdEndpoints::getOfficeMessageList);
		api.add("officeMessageEditAgin", true, JxhdEndpoints::officeMessageEditAgin);
	}

	// ---- helpers

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	/** The time a message is shown: now, or the timing ("yyyy-MM-dd HH:mm"), which must not be past. */
	static String showTime(String timing) {
		if (timing.isEmpty()) {
			return now();
		}
		try {
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(timing);
			if (date.getTime() / 60000L < System.currentTimeMillis() / 60000L) {
				throw new Api.Failure("发送时间不能小于当前时间");
			}
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
		} catch (ParseException e) {
			throw new Api.Failure("定时时间无效");
		}
	}

	static List<String> split(String commaList) {
		return commaList.isEmpty() ? new ArrayList<String>() : Arrays.asList(commaList.split(","));
	}

	static long number(String value) {
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			throw new Api.Failure("参数无效: " + value);
		}
	}

	static String at(List<String> list, int i) {
		return i >= 0 && i < list.size() ? list.get(i) : "";
	}

	static boolean contains(JSONArray ids, long id) {
		for (int i = 0; ids != null && i < ids.length(); i++) {
			if (ids.optLong(i) == id) {
				return true;
			}
		}
		return false;
	}

	static boolean deletedBy(JSONObject m, Store.User user) {
		return contains(m.optJSONArray("deletedBy"), user.id);
	}

	/** Shown to its receivers: its show time has come. */
	static boolean shown(JSONObject m) {
		return m.optString("showTime").compareTo(now()) <= 0;
	}

	/** queryRange 1 asks for this month's records only, any other value for all. */
	static boolean inRange(String time, String queryRange) {
		return !"1".equals(queryRange) || time.startsWith(now().substring(0, 7));
	}

	static Store.User teacher(Api.Call call) {
		if (call.session.role != Store.TEACHER) {
			throw new Api.Failure("只有老师可以发送家校消息");
		}
		return call.user();
	}

	/** The signed-in teacher with the office SMS menu. */
	static Store.User officeSender(Api.Call call) {
		Store.User user = call.user();
		if (call.session.role != Store.TEACHER || user.officeSmsMenu != 1) {
			throw new Api.Failure("您没有办公短信权限");
		}
		return user;
	}

	static JSONObject member(long id, String name, int sex) throws Exception {
		JSONObject m = new JSONObject();
		m.put("id", id);
		m.put("name", name);
		m.put("sex", sex);
		return m;
	}

	/** The receiver fields of a send as given (the edit-again answers give them back). */
	static void putReceiverFields(JSONObject m, List<String> orgIds, List<String> orgNames, List<String> orgTypes,
			List<String> userIds, List<String> userNames, List<String> userOrgIds, List<String> userOrgTypes)
			throws Exception {
		m.put("orgIds", String.join(",", orgIds));
		m.put("orgNames", String.join(",", orgNames));
		m.put("orgTypes", String.join(",", orgTypes));
		m.put("userIds", String.join(",", userIds));
		m.put("userNames", String.join(",", userNames));
		m.put("userOrgIds", String.join(",", userOrgIds));
		m.put("userOrgTypes", String.join(",", userOrgTypes));
	}

	static void copyReceiverFields(JSONObject from, JSONObject to) throws Exception {
		for (String key : new String[] { "orgIds", "orgNames", "orgTypes", "userIds", "userNames", "userOrgIds",
				"userOrgTypes" }) {
			to.put(key, from.optString(key));
		}
	}

	// ---- receivers

	/**
	 * getHomeSchoolGroupInfo: the signed-in teacher's classes as schoolList [{schoolId, schoolName,
	 * gradeList [{gradeID, gradeName, orgList [{orgId, orgName, orgMembers [{id, name, sex}] (the
	 * students)}]}]}]; InternetClassList and groupList are empty (home-school messages go to classes).
	 */
	static JSONObject getHomeSchoolGroupInfo(Api.Call call) throws Exception {
		Store store = call.store;
		Store.User user = teacher(call);
		Map<Long, JSONArray> orgsByGrade = new LinkedHashMap<Long, JSONArray>();
		for (Store.ClassInfo c : store.classesTaught(user)) {
			JSONObject org = new JSONObject();
			org.put("orgId", c.id);
			org.put("orgName", c.name);
			JSONArray members = new JSONArray();
			for (Store.Student s : store.classStudents(c.id)) {
				members.put(member(s.id, s.name, s.sex));
			}
			org.put("orgMembers", members);
			orgsByGrade.computeIfAbsent(c.gradeId, k -> new JSONArray()).put(org);
		}
		JSONArray grades = new JSONArray();
		for (Map.Entry<Long, JSONArray> e : orgsByGrade.entrySet()) {
			JSONObject grade = new JSONObject();
			grade.put("gradeID", String.valueOf(e.getKey()));
			grade.put("gradeName", store.grades.get(e.getKey()));
			grade.put("orgList", e.getValue());
			grades.put(grade);
		}
		JSONArray schools = new JSONArray();
		if (grades.length() > 0) {
			JSONObject school = new JSONObject();
			school.put("schoolId", store.schoolId);
			school.put("schoolName", store.schoolName);
			school.put("gradeList", grades);
			schools.put(school);
		}
		JSONObject answer = Api.ok("");
		answer.put("schoolList", schools);
		answer.put("InternetClassList", new JSONArray());
		answer.put("groupList", new JSONArray());
		return answer;
	}

	// ---- class messages

	/**
	 * sendMessage {smsMessageType 2 notice | 14 homework | 16 courseware, orgIds / orgNames / orgTypes
	 * (whole classes, type 0), userIds / userNames / userOrgIds / userOrgTypes (single students and
	 * their class), messageContent, picUrls, videoUrl, timing, subjectId, subjectName, coursewareIds, variety}: one
	 * record per class in Store.messages. A class the teacher no longer teaches answers ret 2, a
	 * student no longer in the class ret 3.
	 */
	static JSONObject sendMessage(Api.Call call) throws Exception {
		Store store = call.store;
		Store.User user = teacher(call);
		int type = call.intParam("smsMessageType");
		if (type != 2 && type != 14 && type != 16) {
			throw new Api.Failure("消息类型无效");
		}
		List<String> orgIds = split(call.param("orgIds"));
		List<String> orgNames = split(call.param("orgNames"));
		List<String> orgTypes = split(call.param("orgTypes"));
		List<String> userIds = split(call.param("userIds"));
		List<String> userNames = split(call.param("userNames"));
		List<String> userOrgIds = split(call.param("userOrgIds"));
		List<String> userOrgTypes = split(call.param("userOrgTypes"));
		String content = call.param("messageContent");
		if (orgIds.isEmpty() && userIds.isEmpty()) {
			throw new Api.Failure("请选择接收人");
		}
		if (content.trim().isEmpty()) {
			throw new Api.Failure("请填写消息内容");
		}
		List<String> typeIds = split(call.param("coursewareIds"));
		if (type == 16 && typeIds.isEmpty()) {
			throw new Api.Failure("请选择课节类型");
		}
		for (String typeId : typeIds) {
			if (lessonOfType(store, typeId) == null) {
				throw new Api.Failure("课件不存在");
			}
		}
		String showTime = showTime(call.param("timing"));

		// class id to the students it goes to, and the receiver fields of that class
		Map<Long, Set<Long>> receivers = new LinkedHashMap<Long, Set<Long>>();
		Map<Long, JSONObject> fields = new LinkedHashMap<Long, JSONObject>();
		for (int i = 0; i < orgIds.size(); i++) {
			Store.ClassInfo c = taughtClass(store, user, orgIds.get(i), at(orgTypes, i));
			Set<Long> set = receivers.computeIfAbsent(c.id, k -> new LinkedHashSet<Long>());
			for (Store.Student s : store.classStudents(c.id)) {
				set.add(s.id);
			}
			JSONObject f = fields.computeIfAbsent(c.id, k -> new JSONObject());
			f.put("orgIds", c.id);
			f.put("orgNames", c.name);
			f.put("orgTypes", "0");
		}
		for (int i = 0; i < userIds.size(); i++) {
			Store.ClassInfo c = taughtClass(store, user, at(userOrgIds, i), at(userOrgTypes, Math.min(i,
					userOrgTypes.size() - 1)));
			Store.Student s = store.student(number(userIds.get(i)));
			if (s == null || s.classId != c.id) {
				throw new Api.Failure(RET_MEMBER_CHANGED, "「" + at(userNames, i) + "」已不在" + c.name + "，请重新选择收件人");
			}
			receivers.computeIfAbsent(c.id, k -> new LinkedHashSet<Long>()).add(s.id);
			JSONObject f = fields.computeIfAbsent(c.id, k -> new JSONObject());
			f.put("userIds", join(f.optString("userIds"), String.valueOf(s.id)));
			f.put("userNames", join(f.optString("userNames"), s.name));
			f.put("userOrgIds", join(f.optString("userOrgIds"), String.valueOf(c.id)));
			f.put("userOrgTypes", join(f.optString("userOrgTypes"), "0"));
		}
		synchronized (store) {
			for (Map.Entry<Long, Set<Long>> e : receivers.entrySet()) {
				JSONObject f = fields.get(e.getKey());
				Store.ClassMessage m = new Store.ClassMessage();
				m.id = store.newId();
				m.classId = e.getKey();
				m.type = type;
				m.senderId = user.id;
				if (!f.has("orgIds")) {
					m.studentIds.addAll(e.getValue());
				}
				m.subject = call.param("subjectName");
				m.content = content;
				m.picUrls = call.param("picUrls");
				m.videoUrl = call.param("videoUrl");
				m.time = showTime;
				store.addClassMessage(m);
				f.put("subjectId", call.param("subjectId"));
				f.put("coursewareIds", call.param("coursewareIds"));
				f.put("variety", call.param("variety"));
				f.put("showTime", showTime);
				store.sentDetails.put(m.id, f);
				if (showTime.startsWith(now().substring(0, 16))) {
					pushToParents(store, m, e.getValue());
				}
			}
		}
		return Api.ok(showTime.startsWith(now().substring(0, 16)) ? "发送成功"
				: "定时消息已保存，将于" + showTime.substring(0, 16) + "发送");
	}

	/**
	 * A class message sent now is pushed (ImRelay.push) to the parents of the students it goes to:
	 * chatid 10006 notice, 10004 homework, 10014 courseware, with the message id, its month
	 * (reserve1) and the student (sub_id) the message centre opens its detail by.
	 */
	static void pushToParents(Store store, Store.ClassMessage m, Set<Long> studentIds) throws Exception {
		int chatid = m.type == 2 ? 10006 : m.type == 14 ? 10004 : 10014;
		String content = m.type == 2 ? "您有一条新的班级通知" : m.type == 14 ? "您有一条新的作业消息" : "您有一条新的课件消息";
		for (Long studentId : studentIds) {
			Store.Student s = store.student(studentId);
			for (Long parent : s.parents) {
				JSONObject contents = new JSONObject().put("id", String.valueOf(m.id))
						.put("reserve1", m.time.substring(0, 7).replace("-", "")).put("sub_id", String.valueOf(s.id));
				ImRelay.push(store.user(parent).roleUserId(Store.PARENT), chatid, content, contents);
			}
		}
	}

	static String join(String list, String item) {
		return list.isEmpty() ? item : list + "," + item;
	}

	/** A class of a receiver: it must be a class (type 0) the teacher teaches, else ret 2. */
	static Store.ClassInfo taughtClass(Store store, Store.User teacher, String orgId, String orgType) {
		Store.ClassInfo c = orgType.isEmpty() || "0".equals(orgType) ? store.classInfo(number(orgId)) : null;
		if (c == null || !c.teachers.containsKey(teacher.id)) {
			throw new Api.Failure(RET_CLASS_CHANGED, "收件班级已变更，请重新选择收件人");
		}
		return c;
	}

	static JSONObject message(List<JSONObject> list, long id) {
		for (JSONObject m : list) {
			if (m.optLong("id") == id) {
				return m;
			}
		}
		return null;
	}

	/** The month (yyyyMM) the app gives with a record must be the record's, when given. */
	static boolean inMonth(JSONObject m, String yyyyMM) {
		return yyyyMM.isEmpty() || m.optString("time").replace("-", "").startsWith(yyyyMM);
	}

	/**
	 * homeAndSchoolEditAgin {id, time (yyyyMM)}: a message the signed-in teacher sent, with its
	 * receiver fields, content, hSubjectId / hSubjectName (homework) and for courseware the grade,
	 * subject, semester and lesson with the lesson's types (isSelect 1 for those sent).
	 */
	static JSONObject homeAndSchoolEditAgin(Api.Call call) throws Exception {
		Store store = call.store;
		JSONObject answer = Api.ok("");
		synchronized (store) {
			Store.ClassMessage m = store.classMessage(number(call.required("id")));
			String month = call.param("time");
			if (m == null || m.senderId != call.user().id || m.type == 6 || m.deletedBy.contains(call.user().id)
					|| !month.isEmpty() && !m.time.replace("-", "").startsWith(month)) {
				throw new Api.Failure("消息不存在");
			}
			JSONObject sent = store.sentDetails.get(m.id);
			if (sent == null) {
				sent = new JSONObject();
				Store.ClassInfo c = store.classInfo(m.classId);
				sent.put("orgIds", String.valueOf(m.classId));
				sent.put("orgNames", c == null ? "" : c.name);
				sent.put("orgTypes", "0");
			}
			copyReceiverFields(sent, answer);
			answer.put("content", m.content);
			answer.put("hSubjectId", sent.optString("subjectId"));
			answer.put("hSubjectName", m.subject);
			List<String> types = split(sent.optString("coursewareIds"));
			JSONObject lesson = types.isEmpty() ? null : lessonOfType(store, types.get(0));
			if (lesson != null) {
				answer.put("gradeId", lesson.optString("gradeId"));
				answer.put("gradeName", name(store, "grades", "gradeId", lesson.optString("gradeId"), "gradeName"));
				answer.put("subjectId", lesson.optString("subjectId"));
				answer.put("subjectName", name(store, "subjects", "subjectId", lesson.optString("subjectId"),
						"subjectName"));
				answer.put("semesterId", lesson.optString("semesterId"));
				answer.put("semesterName", name(store, "semesters", "semesterId", lesson.optString("semesterId"),
						"semesterName"));
				answer.put("coursewareId", lesson.optString("coursewareId"));
				answer.put("coursewareName", lesson.optString("coursewareName"));
				answer.put("coursewareTypeList", types(store, lesson, types, null));
			}
		}
		return answer;
	}

	/** Office SMS have smsMessageType 1; the others are class messages (ClassEndpoints). */
	static boolean office(Api.Call call) {
		for (String type : split(call.required("smsMessageType"))) {
			if (!"1".equals(type)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * deleteMessage {type 0 sent | 1 received, id, smsMessageType, time (yyyyMM)}: an office SMS
	 * (smsMessageType 1) is taken off the signed-in user's list, or withdrawn when it is his own
	 * timed one not shown yet; a class message goes to ClassEndpoints.
	 */
	static JSONObject deleteMessage(Api.Call call) throws Exception {
		synchronized (call.store) {
			if (!office(call)) {
				return ClassEndpoints.deleteMessage(call);
			}
			delete(call, call.required("type"), call.required("id"), call.param("time"));
		}
		return Api.ok("删除成功");
	}

	/** batchDeleteMessage {type, id, smsMessageType, time}: comma lists, deleteMessage for each; none if one fails. */
	static JSONObject batchDeleteMessage(Api.Call call) throws Exception {
		synchronized (call.store) {
			if (!office(call)) {
				return ClassEndpoints.batchDeleteMessage(call);
			}
			List<String> types = split(call.required("type"));
			List<String> ids = split(call.required("id"));
			List<String> times = split(call.param("time"));
			for (int i = 0; i < ids.size(); i++) {
				find(call, at(types, i), ids.get(i), at(times, i));
			}
			for (int i = 0; i < ids.size(); i++) {
				delete(call, at(types, i), ids.get(i), at(times, i));
			}
		}
		return Api.ok("删除成功");
	}

	/** The office SMS the signed-in user may delete: his own sent one (type 0) or one sent to him (type 1). */
	static JSONObject find(Api.Call call, String type, String id, String time) {
		Store.User user = call.user();
		JSONObject m = message(call.store.officeMessages, number(id));
		boolean mine = m != null && !deletedBy(m, user) && inMonth(m, time) && ("0".equals(type)
				? m.optLong("sender") == user.id
				: "1".equals(type) && contains(m.optJSONArray("receivers"), user.id));
		if (!mine) {
			throw new Api.Failure("消息不存在");
		}
		return m;
	}

	static void delete(Api.Call call, String type, String id, String time) {
		JSONObject m = find(call, type, id, time);
		if ("0".equals(type) && !shown(m)) {
			call.store.officeMessages.remove(m);
		} else {
			m.optJSONArray("deletedBy").put(call.user().id);
		}
	}

	// ---- courseware

	static JSONArray lessons(Store store) {
		JSONArray list = store.courseware.optJSONArray("coursewares");
		return list != null ? list : new JSONArray();
	}

	static JSONObject lessonOfType(Store store, String typeId) {
		JSONArray lessons = lessons(store);
		for (int i = 0; i < lessons.length(); i++) {
			JSONArray types = lessons.optJSONObject(i).optJSONArray("types");
			for (int k = 0; types != null && k < types.length(); k++) {
				if (types.optJSONObject(k).optString("typeId").equals(typeId)) {
					return lessons.optJSONObject(i);
				}
			}
		}
		return null;
	}

	static JSONObject lesson(Store store, String coursewareId) {
		JSONArray lessons = lessons(store);
		for (int i = 0; i < lessons.length(); i++) {
			if (lessons.optJSONObject(i).optString("coursewareId").equals(coursewareId)) {
				return lessons.optJSONObject(i);
			}
		}
		return null;
	}

	/** The name of an entry of one of the seed's courseware lists. */
	static String name(Store store, String list, String idKey, String id, String nameKey) {
		JSONArray entries = store.courseware.optJSONArray(list);
		for (int i = 0; entries != null && i < entries.length(); i++) {
			if (entries.optJSONObject(i).optString(idKey).equals(id)) {
				return entries.optJSONObject(i).optString(nameKey);
			}
		}
		return "";
	}

	/** A lesson's types (typeId, typeName, typePic, variety, isSelect, classIds [{classId}]). */
	static JSONArray types(Store store, JSONObject lesson, List<String> selected, List<Store.ClassInfo> classes)
			throws Exception {
		JSONArray list = new JSONArray();
		JSONArray types = lesson.optJSONArray("types");
		for (int i = 0; types != null && i < types.length(); i++) {
			JSONObject t = types.optJSONObject(i);
			JSONObject item = new JSONObject();
			item.put("typeId", t.optString("typeId"));
			item.put("typeName", t.optString("typeName"));
			item.put("typePic", t.optString("typePic"));
			item.put("variety", t.optInt("variety"));
			item.put("isSelect", selected.contains(t.optString("typeId")) ? "1" : "0");
			JSONArray classIds = new JSONArray();
			for (int k = 0; classes != null && k < classes.size(); k++) {
				if (String.valueOf(classes.get(k).gradeId).equals(lesson.optString("gradeId"))) {
					classIds.put(new JSONObject().put("classId", String.valueOf(classes.get(k).id)));
				}
			}
			item.put("classIds", classIds);
			list.put(item);
		}
		return list;
	}

	/**
	 * coursewareDefaultList: gradeList, subjectList, semesterList; defaultDataList, per class the
	 * teacher teaches, the first lesson of the class's grade and the teacher's subject there
	 * (classId, gradeId, subjectId, semesterId, coursewareId, coursewareName); coursewareTypeList,
	 * the types of the first class's default lesson with the classes of its grade.
	 */
	static JSONObject coursewareDefaultList(Api.Call call) throws Exception {
		Store store = call.store;
		List<Store.ClassInfo> classes = call.session.role == Store.TEACHER ? store.classesTaught(call.user())
				: new ArrayList<Store.ClassInfo>();
		JSONArray defaults = new JSONArray();
		JSONArray typeList = new JSONArray();
		for (Store.ClassInfo c : classes) {
			String subject = c.teachers.get(call.user().id);
			JSONArray lessons = lessons(store);
			for (int i = 0; i < lessons.length(); i++) {
				JSONObject l = lessons.optJSONObject(i);
				if (l.optString("gradeId").equals(String.valueOf(c.gradeId))
						&& name(store, "subjects", "subjectId", l.optString("subjectId"), "subjectName").equals(subject)) {
					JSONObject d = new JSONObject();
					d.put("classId", String.valueOf(c.id));
					for (String key : new String[] { "gradeId", "subjectId", "semesterId", "coursewareId",
							"coursewareName" }) {
						d.put(key, l.optString(key));
					}
					defaults.put(d);
					if (typeList.length() == 0) {
						typeList = types(store, l, new ArrayList<String>(), classes);
					}
					break;
				}
			}
		}
		JSONObject answer = Api.ok("");
		answer.put("gradeList", list(store, "grades"));
		answer.put("subjectList", list(store, "subjects"));
		answer.put("semesterList", list(store, "semesters"));
		answer.put("coursewareTypeList", typeList);
		answer.put("defaultDataList", defaults);
		return answer;
	}

	static JSONArray list(Store store, String key) {
		return store.courseware.optJSONArray(key) != null ? store.courseware.optJSONArray(key) : new JSONArray();
	}

	static int page(Api.Call call) {
		int page = call.intParam("page");
		if (page < 1) {
			throw new Api.Failure("页码无效");
		}
		return page;
	}

	/** One page of a list: {ret, totalCount (pages), key: rows}. */
	static JSONObject paged(JSONArray all, int page, String key) throws Exception {
		JSONArray rows = new JSONArray();
		for (int i = (page - 1) * PAGE_SIZE; i < all.length() && i < page * PAGE_SIZE; i++) {
			rows.put(all.get(i));
		}
		JSONObject answer = Api.ok("");
		answer.put("totalCount", (all.length() + PAGE_SIZE - 1) / PAGE_SIZE);
		answer.put(key, rows);
		return answer;
	}

	/** coursewareTypeList {page, gradeId, subjectId, semesterId, coursewareId}: the lesson's types; none without a lesson. */
	static JSONObject coursewareTypeList(Api.Call call) throws Exception {
		int page = page(call);
		String coursewareId = call.param("coursewareId");
		JSONArray all = new JSONArray();
		if (!coursewareId.isEmpty()) {
			JSONObject lesson = lesson(call.store, coursewareId);
			if (lesson == null) {
				throw new Api.Failure("课件不存在");
			}
			List<Store.ClassInfo> classes = call.session.role == Store.TEACHER ? call.store.classesTaught(call.user())
					: null;
			all = types(call.store, lesson, new ArrayList<String>(), classes);
		}
		return paged(all, page, "coursewareTypeList");
	}

	/** coursewareList {gradeId, subjectId, semesterId (each may be empty: any), page}: coursewareList [{coursewareId, coursewareName}]. */
	static JSONObject coursewareList(Api.Call call) throws Exception {
		int page = page(call);
		JSONArray all = new JSONArray();
		JSONArray lessons = lessons(call.store);
		for (int i = 0; i < lessons.length(); i++) {
			JSONObject l = lessons.optJSONObject(i);
			boolean match = true;
			for (String key : new String[] { "gradeId", "subjectId", "semesterId" }) {
				match &= call.param(key).isEmpty() || call.param(key).equals(l.optString(key));
			}
			if (match) {
				JSONObject row = new JSONObject();
				row.put("coursewareId", l.optString("coursewareId"));
				row.put("coursewareName", l.optString("coursewareName"));
				all.put(row);
			}
		}
		return paged(all, page, "coursewareList");
	}

	// ---- office SMS

	static JSONObject officeGroup(Store store, String id) {
		for (int i = 0; i < store.officeGroups.length(); i++) {
			if (store.officeGroups.optJSONObject(i).optString("id").equals(id)) {
				return store.officeGroups.optJSONObject(i);
			}
		}
		return null;
	}

	/** getOfficeGroupInfo: groupList [{orgId, orgName, orgMembers [{id, name, sex}]}], the office groups. */
	static JSONObject getOfficeGroupInfo(Api.Call call) throws Exception {
		officeSender(call);
		Store store = call.store;
		JSONArray groups = new JSONArray();
		for (int i = 0; i < store.officeGroups.length(); i++) {
			JSONObject g = store.officeGroups.optJSONObject(i);
			JSONObject org = new JSONObject();
			org.put("orgId", g.optLong("id"));
			org.put("orgName", g.optString("name"));
			JSONArray members = new JSONArray();
			JSONArray ids = g.optJSONArray("members");
			for (int k = 0; ids != null && k < ids.length(); k++) {
				Store.User u = store.user(ids.optLong(k));
				if (u != null) {
					members.put(member(u.id, u.name, u.sex));
				}
			}
			org.put("orgMembers", members);
			groups.put(org);
		}
		JSONObject answer = Api.ok("");
		answer.put("groupList", groups);
		return answer;
	}

	/**
	 * sendOfficeMessage {orgIds / orgNames / orgTypes (whole office groups), userIds / userNames /
	 * userOrgIds / userOrgTypes (members and their group), messageContent, timing}: stored in
	 * Store.officeMessages; each receiver must be in the office group given.
	 */
	static JSONObject sendOfficeMessage(Api.Call call) throws Exception {
		Store store = call.store;
		Store.User user = officeSender(call);
		List<String> orgIds = split(call.param("orgIds"));
		List<String> userIds = split(call.param("userIds"));
		List<String> userOrgIds = split(call.param("userOrgIds"));
		String content = call.param("messageContent");
		if (orgIds.isEmpty() && userIds.isEmpty()) {
			throw new Api.Failure("请选择接收人");
		}
		if (content.trim().isEmpty()) {
			throw new Api.Failure("请填写短信内容");
		}
		String showTime = showTime(call.param("timing"));
		Set<Long> to = new LinkedHashSet<Long>();
		for (String orgId : orgIds) {
			JSONObject g = officeGroup(store, orgId);
			if (g == null) {
				throw new Api.Failure("收件人无效");
			}
			for (int k = 0; k < g.optJSONArray("members").length(); k++) {
				to.add(g.optJSONArray("members").optLong(k));
			}
		}
		for (int i = 0; i < userIds.size(); i++) {
			JSONObject g = officeGroup(store, at(userOrgIds, i));
			long id = number(userIds.get(i));
			if (g == null || !contains(g.optJSONArray("members"), id)) {
				throw new Api.Failure("收件人无效");
			}
			to.add(id);
		}
		// the sender keeps it in his outbox, not in his inbox too
		to.remove(user.id);
		if (to.isEmpty()) {
			throw new Api.Failure("请选择接收人");
		}
		synchronized (store) {
			JSONObject m = new JSONObject();
			m.put("id", store.newId());
			m.put("content", content);
			m.put("sender", user.id);
			m.put("senderName", user.name);
			JSONArray receivers = new JSONArray();
			List<String> names = new ArrayList<String>();
			for (long id : to) {
				receivers.put(id);
				names.add(store.user(id).name);
			}
			m.put("receivers", receivers);
			m.put("receiverNames", String.join(",", names));
			putReceiverFields(m, orgIds, split(call.param("orgNames")), split(call.param("orgTypes")), userIds,
					split(call.param("userNames")), userOrgIds, split(call.param("userOrgTypes")));
			m.put("time", now());
			m.put("showTime", showTime);
			m.put("deletedBy", new JSONArray());
			store.officeMessages.add(m);
		}
		return Api.ok("发送成功");
	}

	/**
	 * getOfficeMessageList {receiveType 1 inbox | 2 outbox, queryRange}: data, JXBean rows
	 * (messageState 1 / 0, smsMessageType 1), newest first; the inbox holds only shown messages.
	 */
	static JSONObject getOfficeMessageList(Api.Call call) throws Exception {
		Store store = call.store;
		Store.User user = call.user();
		String receiveType = call.required("receiveType");
		if (!"1".equals(receiveType) && !"2".equals(receiveType)) {
			throw new Api.Failure("参数 receiveType 无效");
		}
		boolean inbox = "1".equals(receiveType);
		String queryRange = call.param("queryRange");
		JSONArray data = new JSONArray();
		synchronized (store) {
			for (int i = store.officeMessages.size() - 1; i >= 0; i--) {
				JSONObject m = store.officeMessages.get(i);
				if (deletedBy(m, user)) {
					continue;
				}
				JSONObject row = new JSONObject();
				if (inbox && contains(m.optJSONArray("receivers"), user.id) && shown(m)
						&& inRange(m.optString("showTime"), queryRange)) {
					row.put("messageState", "1");
					row.put("recvUserName", user.name);
					row.put("recvuserid", String.valueOf(user.id));
					row.put("recvTime", m.optString("showTime"));
					row.put("readFlag", 0);
				} else if (!inbox && m.optLong("sender") == user.id && inRange(m.optString("time"), queryRange)) {
					row.put("messageState", "0");
					row.put("recvUserName", m.optString("receiverNames"));
					row.put("recvTime", m.optString("time"));
					row.put("readFlag", 1);
				} else {
					continue;
				}
				row.put("id", m.optLong("id"));
				row.put("smsMessageType", "1");
				row.put("messageContent", m.optString("content"));
				row.put("sendUserName", m.optString("senderName"));
				row.put("sendUserId", m.optLong("sender"));
				row.put("showTime", m.optString("showTime"));
				data.put(row);
			}
		}
		return Api.ok("", data);
	}

	/**
	 * officeMessageEditAgin {id, type 2 sent | 1 received, time (yyyyMM)}: the content, and for a
	 * sent one its receiver fields (a received one is sent on to receivers chosen anew).
	 */
	static JSONObject officeMessageEditAgin(Api.Call call) throws Exception {
		Store.User user = call.user();
		boolean sent = "2".equals(call.required("type"));
		JSONObject answer = Api.ok("");
		synchronized (call.store) {
			JSONObject m = message(call.store.officeMessages, number(call.required("id")));
			boolean mine = m != null && inMonth(m, call.param("time")) && (sent ? m.optLong("sender") == user.id
					: contains(m.optJSONArray("receivers"), user.id) && shown(m));
			if (!mine) {
				throw new Api.Failure("短信不存在");
			}
			if (sent) {
				copyReceiverFields(m, answer);
			}
			answer.put("content", m.optString("content"));
		}
		return answer;
	}
}
