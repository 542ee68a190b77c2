/*
 * Stands in for the backend's sign-in and account endpoints (http://service.example/educloud2/api/k12/...)
 * that Login, LoginActivity, RegisterActivity, ForgotPasswordActivity, AlterPasswordActivity,
 * MainActivity, MenuFragment, SetOTTPullActitvity, DiscussMyActivity, DiscussCreateActivity and
 * JxhdJavaScript call: login, loginInfo, sendSMSCode, codelogin, register, resetPassword,
 * updatePassword, getReceiveFlag, settingsReceiveFlag, satisfactionSubmit, updatePlugin,
 * uploadversion, Client/appInterfaceInfoConfigurable, discussionGroupsList, applyDoubleIdentify.
 * Each works on the Store: sign-in checks the password (md5 hex as the app sends it), register adds
 * an account, the resets change the password, the lists list what the store holds.
 */
package com.ralsarex.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignInEndpoints {

	/** Adds the endpoints to the API. */
	public static void register(Api api) {
		api.add("login", false, SignInEndpoints::login);
		api.add("loginInfo", false, SignInEndpoints::loginInfo);
		api.add("sendSMSCode", false, SignInEndpoints::sendSMSCode);
		api.add("codelogin", false, SignInEndpoints::codelogin);
		api.add("register", false, SignInEndpoints::register);
		api.add("resetPassword", false, SignInEndpoints::resetPassword);
		api.add("updatePassword", true, SignInEndpoints::updatePassword);
		api.add("getReceiveFlag", true, SignInEndpoints::getReceiveFlag);
		api.add("settingsReceiveFlag", true, SignInEndpoints::settingsReceiveFlag);
		api.add("satisfactionSubmit", true, SignInEndpoints::satisfactionSubmit);
		api.add("updatePlugin", true, SignInEndpoints::updatePlugin);
		api.add("uploadversion", true, SignInEndpoints::uploadversion);
		api.add("appInterfaceInfoConfigurable", true, SignInEndpoints::appInterfaceInfoConfigurable);
		api.add("discussionGroupsList", true, SignInEndpoints::discussionGroupsList);
		api.add("applyDoubleIdentify", true, SignInEndpoints::applyDoubleIdentify);
	}

	/** The account of a phone number, refused when there is none. */
	private static Store.User account(Api.Call call) {
		Store.User user = call.store.userByPhone(call.required("account"));
		if (user == null) {
			throw new Api.Failure("帐号不存在");
		}
		return user;
	}

	/** The SMS code sent to the account for the type; refused when it is not that code. */
	private static void checkSmsCode(Api.Call call, String phone, String smsType, String given, boolean md5) {
		String code = call.store.smsCode(phone, smsType);
		if (code == null || !(md5 ? Envelope.md5(code) : code).equalsIgnoreCase(given)) {
			throw new Api.Failure("验证码错误");
		}
		call.store.useSmsCode(phone, smsType);
	}

	private static void checkPassword(Api.Call call, Store.User user) {
		if (!user.passwordMd5.equalsIgnoreCase(call.required("password"))) {
			throw new Api.Failure(2, "帐号或密码错误");
		}
	}

	/** login {account, password}: data {userType (1 teacher, 3 parent, 4 both), token} */
	static JSONObject login(Api.Call call) throws Exception {
		Store.User user = account(call);
		checkPassword(call, user);
		JSONObject data = new JSONObject();
		data.put("userType", user.userType());
		int role = user.teacher ? Store.TEACHER : Store.PARENT;
		data.put("token", call.store.openSession(user, role));
		return Api.ok("登录成功", data);
	}

	/** codelogin {account, code = md5 of the SMS code (smsType 1)}: data {userType, userPwd} */
	static JSONObject codelogin(Api.Call call) throws Exception {
		Store.User user = account(call);
		checkSmsCode(call, user.phone, "1", call.required("code"), true);
		JSONObject data = new JSONObject();
		data.put("userType", user.userType());
		data.put("userPwd", user.passwordMd5);
		return Api.ok("登录成功", data);
	}

	/**
	 * loginInfo {account, password, user_type (1|3), ...device info}: signs the user in with that
	 * identity and answers everything the app keeps for the account (Login.loginInfo,
	 * AccountData.parseFromJson).
	 */
	static JSONObject loginInfo(Api.Call call) throws Exception {
		Store store = call.store;
		Store.User user = account(call);
		checkPassword(call, user);
		int role = call.intParam("user_type");
		if (role != Store.TEACHER && role != Store.PARENT) {
			throw new Api.Failure("身份无效");
		}
		if (!user.has(role)) {
			throw new Api.Failure(role == Store.TEACHER ? "该帐号没有教师身份" : "该帐号没有家长身份");
		}
		JSONObject config = store.config;
		JSONObject data = new JSONObject();
		data.put("token", store.openSession(user, role));
		data.put("userId", user.id);
		data.put("userType", role == Store.TEACHER && user.schoolPost != 0 ? user.schoolPost : role);
		data.put("userName", user.name);
		data.put("avatar", user.avatar);
		data.put("phone", user.phone);
		data.put("loadingImg", config.optString("loadingImg"));
		data.put("officeSmsMenu", role == Store.TEACHER ? user.officeSmsMenu : 0);
		data.put("doubleType", user.teacher && user.parent ? 1 : 0);
		data.put("receive_jxhd", store.receiveFlag(user, 91));
		data.put("receive_chat", store.receiveFlag(user, 92));
		data.put("receive_ott", store.receiveFlag(user, 90));
		data.put("recvImAPNS", store.receiveFlag(user, 93));

		JSONArray children = new JSONArray();
		if (role == Store.PARENT) {
			List<Store.Student> list = store.children(user);
			for (int i = 0; i < list.size(); i++) {
				Store.Student s = list.get(i);
				JSONObject child = new JSONObject();
				child.put("id", s.id);
				child.put("name", s.name);
				child.put("xxt_type", 0);
				child.put("defaultChild", i == 0 ? 1 : 0);
				children.put(child);
			}
		}
		data.put("studentData", children);

		// 通讯录: friends (usertype 1) and, for a teacher, the school's other teachers (usertype 2)
		JSONArray contacts = new JSONArray();
		for (Store.User friend : store.friendsOf(user)) {
			contacts.put(contact(store, user, friend, 1));
		}
		if (role == Store.TEACHER) {
			for (Store.User teacher : store.schoolTeachers()) {
				if (teacher.id != user.id) {
					contacts.put(contact(store, user, teacher, 2));
				}
			}
		}
		data.put("addressBookList", contacts);

		if (store.survey != null && store.offeredTo(store.survey, user) && !store.surveyAnswered(user)) {
			data.put("satisfactionTitle", store.survey.optString("title"));
			data.put("satisfactionId", store.survey.optString("id"));
		}
		for (String key : new String[] { "sidesViewConfig", "vzrsionReqInterval", "loginReqInterval",
				"rollADReqInterval", "isShowSubscribeInAdds", "configurationChatView", "inviteFInfo",
				"inviteFUrl" }) {
			if (config.has(key)) {
				data.put(key, config.get(key));
			}
		}
		data.put("advertisingList", ClassEndpoints.rollAds(store, 0));
		data.put("sidebarConfigData", config.optJSONArray("sidebar") != null ? config.optJSONArray("sidebar")
				: new JSONArray());
		data.put("appInterfaceInfoConfigurable", config.optJSONObject("tabTitles") != null
				? config.optJSONObject("tabTitles") : new JSONObject());
		return Api.ok("登录成功", data);
	}

	/**
	 * A Contact row (Contact.parseContact) of a user as the viewer sees it: type is the user's
	 * identity (1 teacher, 3 parent), unDisturb the viewer's do-not-disturb setting for the user.
	 */
	static JSONObject contact(Store store, Store.User viewer, Store.User user, int usertype) throws Exception {
		JSONObject c = new JSONObject();
		c.put("id", user.id);
		c.put("name", user.name);
		c.put("usertype", usertype);
		c.put("avatar", user.avatar);
		c.put("phone", user.phone);
		c.put("type", user.teacher ? Store.TEACHER : Store.PARENT);
		c.put("memberSex", user.sex);
		c.put("receiveMessage", store.receiveFlag(user, 92));
		c.put("schoolId", String.valueOf(store.schoolId));
		c.put("schoolName", store.schoolName);
		c.put("showPhone", 1);
		c.put("unDisturb", store.unDisturb(viewer, 2, user.id));
		return c;
	}

	/**
	 * sendSMSCode {account, smsType 1 sign-in | 2 register | 3 reset password}: keeps a new 6-digit
	 * code for the phone and type and prints it (there is no SMS here).
	 */
	static JSONObject sendSMSCode(Api.Call call) throws Exception {
		String phone = call.required("account");
		String smsType = call.required("smsType");
		if (!phone.matches("1[1-9]\\d{9}")) {
			throw new Api.Failure("手机号码无效");
		}
		boolean known = call.store.userByPhone(phone) != null;
		if ("2".equals(smsType) && known) {
			throw new Api.Failure("该手机号已注册");
		}
		if (("1".equals(smsType) || "3".equals(smsType)) && !known) {
			throw new Api.Failure("该手机号未注册");
		}
		String code = call.store.newSmsCode(phone, smsType);
		System.out.println("[stub server] SMS code for " + phone + " (smsType " + smsType + "): " + code);
		return Api.ok("验证码已发送");
	}

	/** register {account, password, smsCode, user_type 1|3, userName, userNickName, smsType 2}: adds the account */
	static JSONObject register(Api.Call call) throws Exception {
		String phone = call.required("account");
		if (call.store.userByPhone(phone) != null) {
			throw new Api.Failure("该手机号已注册");
		}
		int role = call.intParam("user_type");
		if (role != Store.TEACHER && role != Store.PARENT) {
			throw new Api.Failure("身份无效");
		}
		checkSmsCode(call, phone, "2", call.required("smsCode"), false);
		Store.User user = call.store.addUser(phone, call.required("password"), call.required("userName"),
				call.param("userNickName"), role);
		JSONObject data = new JSONObject();
		data.put("userId", user.id);
		return Api.ok("注册成功", data);
	}

	/** resetPassword {account, password, smsCode, smsType 3}: sets the new password */
	static JSONObject resetPassword(Api.Call call) throws Exception {
		Store.User user = account(call);
		checkSmsCode(call, user.phone, "3", call.required("smsCode"), false);
		call.store.setPassword(user, call.required("password"));
		return Api.ok("密码重置成功");
	}

	/** updatePassword {oldPassword, newPassword} (md5): the signed-in user's password */
	static JSONObject updatePassword(Api.Call call) throws Exception {
		Store.User user = call.user();
		if (!user.passwordMd5.equalsIgnoreCase(call.required("oldPassword"))) {
			throw new Api.Failure("原密码错误");
		}
		call.store.setPassword(user, call.required("newPassword"));
		return Api.ok("密码修改成功");
	}

	/** getReceiveFlag: acceptList [{smsmessagetype, flag}] of the signed-in user */
	static JSONObject getReceiveFlag(Api.Call call) throws Exception {
		JSONArray list = new JSONArray();
		for (int type : call.store.receiveFlagTypes) {
			JSONObject item = new JSONObject();
			item.put("smsmessagetype", type);
			item.put("flag", call.store.receiveFlag(call.user(), type));
			list.put(item);
		}
		JSONObject answer = Api.ok("");
		answer.put("acceptList", list);
		return answer;
	}

	/** settingsReceiveFlag {smsmessagetype, flag 0|1} */
	static JSONObject settingsReceiveFlag(Api.Call call) throws Exception {
		int type = call.intParam("smsmessagetype");
		int flag = call.intParam("flag");
		if (!call.store.receiveFlagTypes.contains(type) || (flag != 0 && flag != 1)) {
			throw new Api.Failure("设置项无效");
		}
		call.store.setReceiveFlag(call.user(), type, flag);
		return Api.ok("设置成功");
	}

	/** satisfactionSubmit {satisfactionId, score}: records the answer to the seed's survey */
	static JSONObject satisfactionSubmit(Api.Call call) throws Exception {
		JSONObject survey = call.store.survey;
		if (survey == null || !survey.optString("id").equals(call.required("satisfactionId"))) {
			throw new Api.Failure("调查不存在");
		}
		call.store.answerSurvey(call.user(), call.required("score"));
		return Api.ok("提交成功");
	}

	/**
	 * updatePlugin {packageName, packageVersion, packageId} (comma lists of what is installed):
	 * packageList, the seed's plug-ins offered to the user that are not installed or are newer
	 * than the installed one.
	 */
	static JSONObject updatePlugin(Api.Call call) throws Exception {
		List<String> names = split(call.param("packageName"));
		List<String> versions = split(call.param("packageVersion"));
		JSONArray list = new JSONArray();
		for (int i = 0; i < call.store.plugins.length(); i++) {
			JSONObject plugin = call.store.plugins.optJSONObject(i);
			if (!call.store.offeredTo(plugin, call.user())) {
				continue;
			}
			plugin = new JSONObject(plugin.toString());
			plugin.remove("userIds");
			int at = names.indexOf(plugin.optString("packageName"));
			String installed = at >= 0 && at < versions.size() ? versions.get(at) : null;
			if (installed == null || compareVersions(plugin.optString("packageVersion"), installed) > 0) {
				list.put(plugin);
			}
		}
		JSONObject answer = Api.ok("");
		answer.put("packageList", list);
		return answer;
	}

	private static List<String> split(String commaList) {
		return commaList.isEmpty() ? new ArrayList<String>() : Arrays.asList(commaList.split(","));
	}

	/** Dotted version numbers compared part by part (numerically where both parts are numbers). */
	static int compareVersions(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			String x = i < pa.length ? pa[i] : "0";
			String y = i < pb.length ? pb[i] : "0";
			int c;
			try {
				c = Long.compare(Long.parseLong(x), Long.parseLong(y));
			} catch (NumberFormatException e) {
				c = x.compareTo(y);
			}
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	/**
	 * uploadversion {clientinfo, version (versionCode), type}: data {version, description,
	 * created_at, url, update (a newer release exists), forceUpdate (the client is below the
	 * release's minVersionCode)}.
	 */
	static JSONObject uploadversion(Api.Call call) throws Exception {
		JSONObject release = call.store.appVersion;
		if (release == null) {
			throw new Api.Failure("没有版本信息");
		}
		int client = call.intParam("version");
		JSONObject data = new JSONObject();
		data.put("version", release.optString("version"));
		data.put("description", release.optString("description"));
		data.put("created_at", release.optString("created_at"));
		data.put("url", release.optString("url"));
		data.put("update", client < release.optInt("versionCode"));
		data.put("forceUpdate", client < release.optInt("minVersionCode"));
		return Api.ok("", data);
	}

	/** Client/appInterfaceInfoConfigurable {systemType}: the tab titles at the top level; ret 1 when none are set. */
	static JSONObject appInterfaceInfoConfigurable(Api.Call call) throws Exception {
		JSONObject titles = call.store.config.optJSONObject("tabTitles");
		if (titles == null || titles.length() == 0) {
			throw new Api.Failure("没有可定制的界面");
		}
		JSONObject answer = Api.ok("");
		for (java.util.Iterator<String> it = titles.keys(); it.hasNext();) {
			String key = it.next();
			answer.put(key, titles.get(key));
		}
		return answer;
	}

	/** discussionGroupsList: data [groups the signed-in user is a member of, with their members] */
	static JSONObject discussionGroupsList(Api.Call call) throws Exception {
		Store store = call.store;
		JSONArray list = new JSONArray();
		for (Store.Discussion d : store.discussionsOf(call.user())) {
			JSONObject group = new JSONObject();
			group.put("discussionGroupId", String.valueOf(d.id));
			group.put("discussionGroupName", d.name);
			group.put("discussionGroupAvatar", d.avatar);
			group.put("taskid", String.valueOf(d.taskid));
			group.put("discussionGroupType", d.type);
			group.put("discussionGroupIMName", d.name);
			group.put("UnDisturb", String.valueOf(store.unDisturb(call.user(), 1, d.id)));
			group.put("discussionGroupMemberNum", String.valueOf(d.members.size()));
			group.put("creatPersonId", d.creator);
			JSONArray members = new JSONArray();
			for (long id : d.members.keySet()) {
				Store.User member = store.user(id);
				if (member != null) {
					JSONObject c = contact(store, call.user(), member, 1);
					c.put("type", d.members.get(id));
					c.put("memberRole", id == d.creator ? 0 : 1);
					c.put("memberState", 2);
					members.put(c);
				}
			}
			group.put("discussionGroupMemberList", members);
			list.put(group);
		}
		return Api.ok("", list);
	}

	/** applyDoubleIdentify {identity 0 teacher | 1 parent}: adds that identity to the signed-in user */
	static JSONObject applyDoubleIdentify(Api.Call call) throws Exception {
		String identity = call.required("identity");
		if (!"0".equals(identity) && !"1".equals(identity)) {
			throw new Api.Failure("身份无效");
		}
		int role = "0".equals(identity) ? Store.TEACHER : Store.PARENT;
		Store.User user = call.user();
		if (user.has(role)) {
			throw new Api.Failure(role == Store.TEACHER ? "已有教师身份" : "已有家长身份");
		}
		call.store.addIdentity(user, role);
		return Api.ok("申请成功");
	}
}
