package com.ralsarex.mobile72.js.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralsarex.stub.Api;
import com.ralsarex.stub.ClassEndpoints;
import com.ralsarex.stub.Envelope;
import com.ralsarex.stub.SocialEndpoints;
import com.ralsarex.stub.Store;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules the friend and discussion-group endpoints of the backend stand-in keep (UnDisturb,
 * updateClassroomInfo and exitGroup, for classes, groups and friends alike, are ClassEndpoints').
 */
public class SocialRulesTest {
	private Store store;
	private Api api;
	private String teacher; // 王丽's token
	private String parent; // 李强's
	private String stranger; // 陈静's

	@Before
	public void start() throws Exception {
		store = Store.load(Store.seedFile());
		api = new Api(store);
		SocialEndpoints.register(api);
		ClassEndpoints.register(api);
		teacher = store.openSession(store.userByPhone("13800000001"), Store.TEACHER);
		parent = store.openSession(store.userByPhone("13800000002"), Store.PARENT);
		stranger = store.openSession(store.userByPhone("13800000004"), Store.PARENT);
	}

	/** The answer to a request as WDJsonObjectRequest sends it: params in secretStr, the token in extend. */
	private JSONObject call(String token, String endpoint, String... params) throws Exception {
		JSONObject secret = new JSONObject();
		for (int i = 0; i < params.length; i += 2) {
			secret.put(params[i], params[i + 1]);
		}
		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("commandtype", endpoint);
		form.put("extend", Envelope.encode(token));
		form.put("secretStr", Envelope.encode(secret.toString()));
		form.put("sig", Envelope.sign(form));
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> f : form.entrySet()) {
			body.append(body.length() > 0 ? "&" : "").append(f.getKey()).append('=')
					.append(URLEncoder.encode(f.getValue(), StandardCharsets.UTF_8));
		}
		return api.answer(endpoint, body.toString());
	}

	private static void refused(JSONObject answer, String msg) {
		assertEquals(answer.toString(), Api.RET_FAIL, answer.optInt("ret"));
		assertEquals(msg, answer.optString("msg"));
	}

	@Test
	public void friendRequestsWaitForTheOtherUser() throws Exception {
		refused(call(teacher, "findFriend", "phone", "13800000001"), "不能添加自己为好友");
		refused(call(teacher, "addFriend", "friendId", "1002"), "对方已是您的好友");
		assertEquals(0, call(teacher, "findFriend", "phone", "13800000004").optJSONArray("data").getJSONObject(0)
				.getInt("type"));
		assertEquals(0, call(teacher, "addFriend", "friendId", "1004", "applyReason", "").getInt("ret"));
		assertEquals(2, call(teacher, "findFriend", "phone", "13800000004").optJSONArray("data").getJSONObject(0)
				.getInt("type"));
		// only the asked user answers, once
		refused(call(teacher, "approveFriendInvitation", "friendId", "1004", "isApprove", "1"), "好友申请不存在或已处理");
		refused(call(stranger, "approveFriendInvitation", "friendId", "1001", "isApprove", "3"), "参数 isApprove 无效");
		assertEquals(0, call(stranger, "approveFriendInvitation", "friendId", "1001", "isApprove", "2").getInt("ret"));
		assertFalse(store.areFriends(store.user(1001), store.user(1004)));
		refused(call(stranger, "approveFriendInvitation", "friendId", "1001", "isApprove", "1"), "好友申请不存在或已处理");
		assertEquals(1, call(stranger, "getWaitApproveFriendList").optJSONArray("data").getJSONObject(0).getInt("sts"));
		assertEquals(0, call(stranger, "deleteApply", "friendId", "1001").getInt("ret"));
		refused(call(stranger, "deleteApply", "friendId", "1001"), "好友申请不存在");
		refused(call(stranger, "deleteFriend", "friendId", "1001"), "对方不是您的好友");
		refused(call(stranger, "UnDisturb", "classId", "1001", "taskId", "", "type", "2", "UnDisturbState", "1"),
				"对方不是您的好友");
	}

	@Test
	public void groupsAreForTheirMembersAndDissolvedByTheirCreator() throws Exception {
		refused(call(stranger, "discussionGroupsDetail", "discussionGroupsId", "4001"), "您不在该讨论组中");
		refused(call(teacher, "discussionGroupsDetail", "discussionGroupsId", "9"), "讨论组不存在");
		refused(call(teacher, "inviteFriendTodiscussGroup", "groupid", "4001", "intrantId", "1002,1003",
				"intrantType", "3,1"), "所选好友已在讨论组中");
		refused(call(teacher, "creatdiscussionGroup", "intrantId", "1002", "intrantType", "3"), "成员无效");
		refused(call(parent, "dissolutionDiscussionGroup", "id", "4001"), "只有创建者可以解散讨论组");
		refused(call(teacher, "exitGroup", "id", "4001", "type", "1"), "您是讨论组创建者，请解散讨论组");
		refused(call(teacher, "exitGroup", "id", "4001", "type", "2"), "参数 type 无效");
		refused(call(teacher, "updateClassroomInfo", "id", "4001", "name", " ", "type", "1"),
				"名称须为1到20个字，且不能有特殊字符");

		JSONObject created = call(parent, "creatdiscussionGroup", "intrantId", "1001,1002", "intrantType", "1,3");
		long id = created.getLong("discussionGroupId");
		assertEquals(1002, created.getLong("creatPersonId"));
		assertTrue(created.getLong("taskid") > 60001);
		assertEquals(0, call(teacher, "UnDisturb", "classId", "" + id, "taskId", created.getString("taskid"), "type",
				"1", "UnDisturbState", "1").getInt("ret"));
		assertEquals("1", call(teacher, "discussionGroupsDetail", "discussionGroupsId", "" + id).getString("UnDisturb"));
		assertEquals("0", call(parent, "discussionGroupsDetail", "discussionGroupsId", "" + id).getString("UnDisturb"));
		assertEquals(0, call(teacher, "exitGroup", "id", "" + id, "type", "1").getInt("ret"));
		refused(call(teacher, "discussionGroupsDetail", "discussionGroupsId", "" + id), "您不在该讨论组中");
		assertEquals(0, call(parent, "dissolutionDiscussionGroup", "id", "" + id).getInt("ret"));
		refused(call(parent, "discussionGroupsDetail", "discussionGroupsId", "" + id), "讨论组不存在");
	}
}
