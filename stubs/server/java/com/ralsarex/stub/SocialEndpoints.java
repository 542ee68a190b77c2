/*
 * Stands in for the backend's friend and discussion-group endpoints
 * (http://service.example/educloud2/api/k12/...) that ContactsFriendFragment, AddFriendsActivity /
 * AddFriendAdapter, NewFriendsActivity / NewFriendConfirmAdapter, ChatSetFriendActivity,
 * ChatSetClazzActivity and DiscussCreateActivity call: getJoinedFriendList, findFriend, addFriend,
 * getWaitApproveFriendList, approveFriendInvitation, deleteFriend,
 * discussionGroupsDetail, creatdiscussionGroup, inviteFriendTodiscussGroup,
 * dissolutionDiscussionGroup (UnDisturb, updateClassroomInfo and exitGroup, for classes, groups and
 * friends alike, are the class endpoints'). Each works on the Store: a request waits until the other
 * user approves it, approving makes the two friends, a group lists its members, only its creator
 * dissolves it.
 */
package com.ralsarex.stub;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocialEndpoints {

	/** Adds the endpoints to the API. */
	public static void register(Api api) {
		api.add("getJoinedFriendList", true, SocialEndpoints::getJoinedFriendList);
		api.add("findFriend", true, SocialEndpoints::findFriend);
		api.add("addFriend", true, SocialEndpoints::addFriend);
		api.add("getWaitApproveFriendList", true, SocialEndpoints::getWaitApproveFriendList);
		api.add("approveFriendInvitation", true, SocialEndpoints::approveFriendInvitation);
		api.add("deleteFriend", true, SocialEndpoints::deleteFriend);
		api.add("discussionGroupsDetail", true, SocialEndpoints::discussionGroupsDetail);
		api.add("creatdiscussionGroup", true, SocialEndpoints::creatdiscussionGroup);
		api.add("inviteFriendTodiscussGroup", true, SocialEndpoints::inviteFriendTodiscussGroup);
		api.add("dissolutionDiscussionGroup", true, SocialEndpoints::dissolutionDiscussionGroup);
	}

	// ---- friends

	/** The user of an id parameter, refused when there is none. */
	private static Store.User user(Api.Call call, String param) {
		Store.User user;
		try {
			user = call.store.user(Long.parseLong(call.required(param).trim()));
		} catch (NumberFormatException e) {
			user = null;
		}
		if (user == null) {
			throw new Api.Failure("用户不存在");
		}
		return user;
	}

	/**
	 * getJoinedFriendList: data [Contact rows]: the friends (usertype 1) and, for a teacher, the
	 * school's other teachers (usertype 2), as loginInfo's addressBookList.
	 */
	static JSONObject getJoinedFriendList(Api.Call call) throws Exception {
		Store store = call.store;
		Store.User me = call.user();
		JSONArray list = new JSONArray();
		for (Store.User friend : store.friendsOf(me)) {
			list.put(SignInEndpoints.contact(store, me, friend, 1));
		}
		if (call.session.role == Store.TEACHER) {
			for (Store.User teacher : store.schoolTeachers()) {
				if (teacher.id != me.id) {
					list.put(SignInEndpoints.contact(store, me, teacher, 2));
				}
			}
		}
		return Api.ok("", list);
	}

	/**
	 * findFriend {phone}: data [{userId, phone, avatar, type}] for the account of the phone (empty
	 * when there is none); type 1 already a friend, 2 a request of mine waits, 0 neither.
	 */
	static JSONObject findFriend(Api.Call call) throws Exception {
		Store store = call.store;
		Store.User me = call.user();
		Store.User found = store.userByPhone(call.required("phone").trim());
		JSONArray list = new JSONArray();
		if (found == me) {
			throw new Api.Failure("不能添加自己为好友");
		}
		if (found != null) {
			Store.FriendRequest request = store.friendRequest(me, found);
			JSONObject item = new JSONObject();
			item.put("userId", found.id);
			item.put("phone", found.phone);
			item.put("avatar", found.avatar);
			item.put("type", store.areFriends(me, found) ? 1 : request != null && request.sts == 2 ? 2 : 0);
			list.put(item);
		}
		return Api.ok("", list);
	}

	/** addFriend {friendId, applyReason}: a request to that user, waiting for approval */
	static JSONObject addFriend(Api.Call call) throws Exception {
		Store.User me = call.user();
		Store.User other = user(call, "friendId");
		if (other == me) {
			throw new Api.Failure("不能添加自己为好友");
		}
		if (call.store.areFriends(me, other)) {
			throw new Api.Failure("对方已是您的好友");
		}
		call.store.addFriendRequest(me, other, call.param("applyReason"));
		for (int role : new int[] { Store.TEACHER, Store.PARENT }) {
			if (other.has(role)) {
				ImRelay.push(other.roleUserId(role), 10007, "您有一条好友申请", new JSONObject());
			}
		}
		return Api.ok("申请已发送");
	}

	/**
	 * getWaitApproveFriendList: data [{userId, userName, avatar, userType, sts}], the requests sent
	 * to the signed-in user (sts 2 waiting, 0 accepted, 1 rejected), newest first.
	 */
	static JSONObject getWaitApproveFriendList(Api.Call call) throws Exception {
		JSONArray list = new JSONArray();
		for (Store.FriendRequest r : call.store.friendRequestsTo(call.user())) {
			Store.User from = call.store.user(r.from);
			if (from == null) {
				continue;
			}
			JSONObject item = new JSONObject();
			item.put("userId", from.id);
			item.put("userName", from.name);
			item.put("avatar", from.avatar);
			item.put("userType", from.teacher ? Store.TEACHER : Store.PARENT);
			item.put("sts", r.sts);
			list.put(item);
		}
		return Api.ok("", list);
	}

	/** approveFriendInvitation {friendId, isApprove 1 agree | 2 reject}: answers a waiting request */
	static JSONObject approveFriendInvitation(Api.Call call) throws Exception {
		Store.User me = call.user();
		Store.User from = user(call, "friendId");
		int approve = call.intParam("isApprove");
		if (approve != 1 && approve != 2) {
			throw new Api.Failure("参数 isApprove 无效");
		}
		Store.FriendRequest request = call.store.friendRequest(from, me);
		if (request == null || request.sts != 2) {
			throw new Api.Failure("好友申请不存在或已处理");
		}
		if (approve == 1) {
			call.store.addFriends(me, from);
			request.sts = 0;
			return Api.ok("已添加好友");
		}
		request.sts = 1;
		return Api.ok("已拒绝");
	}

	/** deleteFriend {friendId}: the two are no longer friends */
	static JSONObject deleteFriend(Api.Call call) throws Exception {
		Store.User me = call.user();
		Store.User other = user(call, "friendId");
		if (!call.store.areFriends(me, other)) {
			throw new Api.Failure("对方不是您的好友");
		}
		call.store.removeFriends(me, other);
		call.store.setUnDisturb(me, 2, other.id, 0);
		return Api.ok("删除成功");
	}

	// ---- discussion groups

	/** The group of an id parameter that the signed-in user is a member of; refused otherwise. */
	private static Store.Discussion myGroup(Api.Call call, String param) {
		Store.Discussion d;
		try {
			d = call.store.discussion(Long.parseLong(call.required(param).trim()));
		} catch (NumberFormatException e) {
			d = null;
		}
		if (d == null) {
			throw new Api.Failure("讨论组不存在");
		}
		if (!d.members.containsKey(call.user().id)) {
			throw new Api.Failure("您不在该讨论组中");
		}
		return d;
	}

	/** The group's fields (DiscussionData.parseFromJson) as the signed-in user sees them, put on answer. */
	static JSONObject putGroup(Api.Call call, Store.Discussion d, JSONObject answer) throws Exception {
		Store store = call.store;
		answer.put("discussionGroupId", String.valueOf(d.id));
		answer.put("discussionGroupName", d.name);
		answer.put("discussionGroupAvatar", d.avatar);
		answer.put("taskid", String.valueOf(d.taskid));
		answer.put("discussionGroupType", d.type);
		answer.put("discussionGroupIMName", d.name);
		answer.put("UnDisturb", String.valueOf(store.unDisturb(call.user(), 1, d.id)));
		answer.put("discussionGroupMemberNum", String.valueOf(d.members.size()));
		answer.put("creatPersonId", d.creator);
		JSONArray members = new JSONArray();
		for (Map.Entry<Long, Integer> m : d.members.entrySet()) {
			Store.User member = store.user(m.getKey());
			if (member != null) {
				JSONObject c = SignInEndpoints.contact(store, call.user(), member, 1);
				c.put("type", m.getValue());
				c.put("memberRole", member.id == d.creator ? 0 : 1);
				c.put("memberState", 2);
				members.put(c);
			}
		}
		answer.put("discussionGroupMemberList", members);
		return answer;
	}

	/**
	 * The members named by intrantId / intrantType (comma lists of user ids and identities: 1
	 * teacher, 3 parent, 4 both, which for the signed-in user is the identity signed in with).
	 */
	private static Map<Long, Integer> members(Api.Call call) {
		String[] ids = call.required("intrantId").split(",");
		String[] types = call.param("intrantType").split(",");
		Map<Long, Integer> members = new LinkedHashMap<Long, Integer>();
		for (int i = 0; i < ids.length; i++) {
			Store.User user;
			try {
				user = call.store.user(Long.parseLong(ids[i].trim()));
			} catch (NumberFormatException e) {
				user = null;
			}
			if (user == null) {
				throw new Api.Failure("成员无效");
			}
			int role;
			try {
				role = Integer.parseInt(i < types.length ? types[i].trim() : "");
			} catch (NumberFormatException e) {
				role = 0;
			}
			if (role == 4 && user == call.user()) {
				role = call.session.role;
			}
			if (!user.has(role)) {
				role = user.teacher ? Store.TEACHER : Store.PARENT;
			}
			members.put(user.id, role);
		}
		return members;
	}

	/** discussionGroupsDetail {discussionGroupsId}: the group's fields at the top level */
	static JSONObject discussionGroupsDetail(Api.Call call) throws Exception {
		return putGroup(call, myGroup(call, "discussionGroupsId"), Api.ok(""));
	}

	/**
	 * creatdiscussionGroup {intrantId, intrantType}: a new group of the members, the signed-in
	 * user (who must be among them) its creator, named after the members; answered as the detail.
	 */
	static JSONObject creatdiscussionGroup(Api.Call call) throws Exception {
		Store.User me = call.user();
		Map<Long, Integer> members = members(call);
		if (!members.containsKey(me.id)) {
			throw new Api.Failure("成员无效");
		}
		if (members.size() < 2) {
			throw new Api.Failure("请选择讨论组成员");
		}
		StringBuilder name = new StringBuilder();
		for (long id : members.keySet()) {
			name.append(name.length() > 0 ? "、" : "").append(call.store.user(id).name);
		}
		Store.Discussion d = call.store.addDiscussion(name.toString(), me, members);
		return putGroup(call, d, Api.ok("创建成功"));
	}

	/** inviteFriendTodiscussGroup {groupid, intrantId, intrantType}: adds the members not in the group yet */
	static JSONObject inviteFriendTodiscussGroup(Api.Call call) throws Exception {
		Store.Discussion d = myGroup(call, "groupid");
		int added = 0;
		synchronized (call.store) { // the relay reads the members under the store's lock
			for (Map.Entry<Long, Integer> m : members(call).entrySet()) {
				if (!d.members.containsKey(m.getKey())) {
					d.members.put(m.getKey(), m.getValue());
					added++;
				}
			}
		}
		if (added == 0) {
			throw new Api.Failure("所选好友已在讨论组中");
		}
		return putGroup(call, d, Api.ok("邀请成功"));
	}

	/** dissolutionDiscussionGroup {id}: the creator removes the group */
	static JSONObject dissolutionDiscussionGroup(Api.Call call) throws Exception {
		Store.Discussion d = myGroup(call, "id");
		if (d.creator != call.user().id) {
			throw new Api.Failure("只有创建者可以解散讨论组");
		}
		call.store.removeDiscussion(d);
		return Api.ok("解散成功");
	}
}
