package com.ralsarex.mobile72.js.clazz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.ralsarex.stub.Api;
import com.ralsarex.stub.ClassEndpoints;
import com.ralsarex.stub.Envelope;
import com.ralsarex.stub.Store;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** The class endpoints' rules: who may do what, what is refused, and the replies to errors. */
public class ClassRulesTest {
	private Store store;
	private Api api;

	@Before
	public void load() throws Exception {
		store = Store.load(Store.seedFile());
		api = new Api(store);
		ClassEndpoints.register(api);
	}

	/** The answer to a signed request of the user in a role (Store.TEACHER or PARENT); params name, value, ... */
	private JSONObject call(long userId, int role, String name, String... params) throws Exception {
		JSONObject secret = new JSONObject();
		for (int i = 0; i < params.length; i += 2) {
			secret.put(params[i], params[i + 1]);
		}
		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("commandtype", name);
		form.put("extend", Envelope.encode(store.openSession(store.user(userId), role) + ",0,0"));
		form.put("secretStr", Envelope.encode(secret.toString()));
		form.put("sig", Envelope.sign(form));
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : form.entrySet()) {
			body.append(body.length() > 0 ? "&" : "").append(e.getKey()).append('=')
					.append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
		}
		return api.answer(name, body.toString());
	}

	private void refused(String msg, JSONObject answer) {
		assertEquals(answer.toString(), 1, answer.optInt("ret"));
		assertEquals(msg, answer.optString("msg"));
	}

	@Test
	public void rolesDecideWhoChangesAClass() throws Exception {
		refused("只有教师可以创建班级", call(1002, Store.PARENT, "creatClassroom", "userID", "1002",
				"classroomName", "家长班", "classroomAvatar", "", "auditRequirements", "0"));
		refused("只有班级管理员可以操作", call(1003, Store.TEACHER, "classroomIsRequireValidation", "classId", "3001",
				"validationState", "1"));
		refused("只有班级创建者可以解散班级", call(1003, Store.TEACHER, "dissolutionClassroom", "id", "3003"));
		refused("学校班级不能解散", call(1001, Store.TEACHER, "dissolutionClassroom", "id", "3001"));
		refused("您是班级创建者，请解散班级", call(1001, Store.TEACHER, "exitGroup", "id", "3003", "type", "0"));
		refused("您不是该班级成员", call(1004, Store.PARENT, "getClassroomRemListByCId", "classroomID", "3001"));
		refused("学校班级的成员不能删除", call(1001, Store.TEACHER, "deleteStudent", "classroomId", "3001",
				"studentId", "2001"));
		refused("无权删除该消息", call(1002, Store.PARENT, "deleteMessage", "type", "0", "id", "8001",
				"smsMessageType", "14", "time", "202409"));
		refused("只有上传者或班级管理员可以操作", call(1003, Store.TEACHER, "deleteClassroomNetDiskFile", "fileId", "7001"));
		// a parent leaving takes the child out; the teacher of the class leaves it
		assertEquals(0, call(1002, Store.PARENT, "exitGroup", "id", "3001", "type", "0").optInt("ret"));
		assertEquals(0, store.student(2001).classId);
		assertEquals(0, call(1003, Store.TEACHER, "exitGroup", "id", "3001", "type", "0").optInt("ret"));
		assertFalse(store.classInfo(3001).teachers.containsKey(1003L));
	}

	@Test
	public void membersSeeWhatTheirRoleGives() throws Exception {
		// the parent sees the class's messages to the child, not the replies; the teacher the sent ones and the replies
		assertEquals(3, call(1002, Store.PARENT, "classroomMessage", "classroomId", "3001", "queryRange", "2")
				.optJSONArray("data").length());
		assertEquals(3, call(1001, Store.TEACHER, "classroomMessage", "classroomId", "3001", "queryRange", "2")
				.optJSONArray("data").length());
		JSONObject found = call(1004, Store.PARENT, "searchClassroomInfo", "classroomId", "3001").optJSONObject("data");
		assertEquals(0, found.optInt("isJoined"));
		assertEquals(-1, found.optInt("userRole"));
		assertEquals(0, call(1001, Store.TEACHER, "getJoinedClassroomList").optJSONArray("data")
				.optJSONObject(0).optJSONArray("gradeList").optJSONObject(0).optJSONArray("classroomList")
				.optJSONObject(0).optInt("userRole"));
	}

	@Test
	public void invalidInputAndStaleRequestsAreRefused() throws Exception {
		refused("班级名称须为1到12个字", call(1001, Store.TEACHER, "creatClassroom", "userID", "1001",
				"classroomName", "一二三四五六七八九十十一十二", "classroomAvatar", "", "auditRequirements", "0"));
		refused("请输入正确的班级号", call(1001, Store.TEACHER, "searchClassroomInfo", "classroomId", "一年级"));
		refused("班级不存在", call(1001, Store.TEACHER, "searchClassroomInfo", "classroomId", "9999"));
		refused("参数 UnDisturbState 无效", call(1001, Store.TEACHER, "UnDisturb", "classId", "3001", "taskId",
				"50001", "type", "0", "UnDisturbState", "2"));
		refused("名称须为1到20个字，且不能有特殊字符", call(1001, Store.TEACHER, "updateClassroomInfo", "id", "3001",
				"name", "一年级'1'班", "avatar", "", "type", "0"));
		refused("没有上传文件", call(1001, Store.TEACHER, "uploadFileData"));
		assertEquals(0, call(1001, Store.TEACHER, "approveJoinClassroom", "classroomId", "3003", "memberId", "2101",
				"memberName", "李小华", "isApprove", "2").optInt("ret"));
		refused("申请不存在或已处理", call(1001, Store.TEACHER, "approveJoinClassroom", "classroomId", "3003",
				"memberId", "2101", "memberName", "李小华", "isApprove", "1"));
		refused("消息不存在", call(1001, Store.TEACHER, "batchDeleteMessage", "type", "0,0", "id", "8001,9999",
				"smsMessageType", "14,2", "time", "202409,202409"));
		assertFalse(store.classMessage(8001).deletedBy.contains(1001L)); // all or none
		assertNotNull(store.classInfo(3001));
		assertEquals(Api.RET_TOKEN, api.answer("getJoinedClassroomList", "commandtype=getJoinedClassroomList&sig="
				+ Envelope.sign(Map.of("commandtype", "getJoinedClassroomList"))).optInt("ret"));
	}
}
