/*
 * Stands in for the backend's database: an in-memory store of the school, its grades, the user
 * accounts (teachers and parents, passwords kept as the md5 hex the app sends), students, classes,
 * friends, friend requests, discussion groups, do-not-disturb settings, sign-in sessions (tokens),
 * SMS codes, receive settings, survey answers and the plug-in / version / configuration data the app asks for. Loaded from the seed
 * file (stubs/server/seed.json, or the file named by the system property "stub.seed").
 */
package com.ralsarex.stub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Store {
	/** Consts.UserType: the two identities a user signs in with. */
	public static final int TEACHER = 1;
	public static final int PARENT = 3;

	public static final String SEED_PROPERTY = "stub.seed";
	public static final String DEFAULT_SEED = "stubs/server/seed.json";

	public static class User {
		public long id;
		public String phone;
		/** md5 hex of the password, as the app sends it. */
		public String passwordMd5;
		/** The password as the seed gives it (printed by StubServers); null for accounts added later. */
		public String seedPassword;
		public String name;
		public String nickName;
		public int sex;
		public boolean teacher;
		public boolean parent;
		public String avatar = "";
		public int officeSmsMenu;
		/** A teacher's post in the school, loginInfo's userType: 4 grade head, 5 principal (the class tab's school tree); 0 none. */
		public int schoolPost;
		/** smsmessagetype to flag (1 receive, 0 not); types not set read as 1. */
		public final Map<Integer, Integer> receiveFlags = new HashMap<Integer, Integer>();

		/** Consts.UserType at /login: 1 teacher, 3 parent, 4 both ("two identities"). */
		public int userType() {
			return teacher && parent ? 4 : teacher ? TEACHER : PARENT;
		}

		public boolean has(int role) {
			return role == TEACHER ? teacher : role == PARENT && parent;
		}

		/** The chat id of the user in a role: "100" (teacher) or "300" (parent) + user id. */
		public String roleUserId(int role) {
			return (role == TEACHER ? "100" : "300") + id;
		}
	}

	public static class Student {
		public long id;
		public String name;
		public int sex;
		public long classId;
		public final List<Long> parents = new ArrayList<Long>();
	}

	public static class ClassInfo {
		public long id;
		public String name;
		public long gradeId;
		public long taskid;
		public long createPersonId;
		public String avatar = "";
		/** teacher user id to the subject taught in the class */
		public final Map<Long, String> teachers = new LinkedHashMap<Long, String>();
		/** teachers whose join the class admin has not answered yet, user id to subject */
		public final Map<Long, String> applicants = new LinkedHashMap<Long, String>();
	}

	public static class Discussion {
		public long id;
		public String name;
		public long taskid;
		public String type;
		public long creator;
		public String avatar = "";
		/** member user id to the role the member is in the group with */
		public final Map<Long, Integer> members = new LinkedHashMap<Long, Integer>();
	}

	/** A friend request from one user to another; sts 2 waiting, 0 accepted, 1 rejected. */
	public static class FriendRequest {
		public long from;
		public long to;
		public String reason = "";
		public int sts = 2;
	}

	public static class Session {
		public final User user;
		public final int role;

		Session(User user, int role) {
			this.user = user;
			this.role = role;
		}
	}

	private static Store current;

	public final long schoolId;
	public final String schoolName;
	/** grade id to name */
	public final Map<Long, String> grades = new LinkedHashMap<Long, String>();
	private final Map<Long, User> users = new LinkedHashMap<Long, User>();
	private final Map<Long, Student> students = new LinkedHashMap<Long, Student>();
	private final Map<Long, ClassInfo> classes = new LinkedHashMap<Long, ClassInfo>();
	private final List<long[]> friends = new ArrayList<long[]>();
	private final Map<Long, Discussion> discussions = new LinkedHashMap<Long, Discussion>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	/** phone + "/" + smsType to the code sent */
	private final Map<String, String> smsCodes = new HashMap<String, String>();
	/** phone to the last code sent to it, whatever its smsType */
	private final Map<String, String> lastSmsCodes = new HashMap<String, String>();
	/** survey answers: user id to score */
	private final Map<Long, String> surveyScores = new LinkedHashMap<Long, String>();
	public final JSONObject survey;
	public final JSONArray plugins;
	public final JSONObject appVersion;
	public final JSONObject config;
	public final List<Integer> receiveFlagTypes = new ArrayList<Integer>();
	public final File filesDir;
	private final SecureRandom random = new SecureRandom();
	private long nextUserId;
	/** activity id to its H5 page address (getActivityUrl), from the seed's "activities" */
	public final Map<String, String> activities = new LinkedHashMap<String, String>();
	/** photos sent to the photo walls (joinPhotoWall): {id, studentId, content, userId, url} */
	public final List<JSONObject> wallPhotos = new ArrayList<JSONObject>();
	/** addresses shortened for sharing (shareChannel): short address n is the n-th */
	public final List<String> shortUrls = new ArrayList<String>();
	/**
	 * What /sendMessage (JxhdEndpoints) keeps of a class message besides its ClassMessage, by
	 * message id: the receiver fields as sent (orgIds, orgNames, orgTypes, userIds, userNames,
	 * userOrgIds, userOrgTypes), subjectId, coursewareIds, variety and showTime (later than the
	 * ClassMessage's time for a timed message); homeAndSchoolEditAgin gives them back.
	 */
	public final Map<Long, JSONObject> sentDetails = new HashMap<Long, JSONObject>();
	/** The office SMS sent: {id, content, sender, senderName, receivers [user ids], receiverNames, time, showTime, the receiver fields, deletedBy [user ids]}. */
	public final List<JSONObject> officeMessages = new ArrayList<JSONObject>();
	/** The seed's "courseware": grades, subjects, semesters and coursewares (lessons, each with its types). */
	public final JSONObject courseware;
	/** The seed's "officeGroups" [{id, name, members [user ids]}]: whom office SMS go to. */
	public final JSONArray officeGroups;
	/** friend requests, oldest first */
	private final List<FriendRequest> friendRequests = new ArrayList<FriendRequest>();
	/** the next task id (chat group id) of a class or discussion group; never given twice */
	private long nextTaskId = 1;

	private Store(JSONObject seed, File filesDir) {
		this.filesDir = filesDir;
		JSONObject school = seed.optJSONObject("school");
		schoolId = school.optLong("id");
		schoolName = school.optString("name");
		JSONArray gradeArray = school.optJSONArray("grades");
		for (int i = 0; gradeArray != null && i < gradeArray.length(); i++) {
			JSONObject g = gradeArray.optJSONObject(i);
			grades.put(g.optLong("id"), g.optString("name"));
		}
		JSONArray userArray = seed.optJSONArray("users");
		for (int i = 0; userArray != null && i < userArray.length(); i++) {
			JSONObject u = userArray.optJSONObject(i);
			User user = new User();
			user.id = u.optLong("id");
			user.phone = u.optString("phone");
			user.seedPassword = u.optString("password");
			user.passwordMd5 = Envelope.md5(user.seedPassword);
			user.name = u.optString("name");
			user.nickName = u.optString("nickName", user.name);
			user.sex = u.optInt("sex");
			user.avatar = u.optString("avatar");
			user.officeSmsMenu = u.optInt("officeSmsMenu");
			user.schoolPost = u.optInt("userType");
			JSONArray identities = u.optJSONArray("identities");
			for (int k = 0; identities != null && k < identities.length(); k++) {
				user.teacher |= "teacher".equals(identities.optString(k));
				user.parent |= "parent".equals(identities.optString(k));
			}
			users.put(user.id, user);
			nextUserId = Math.max(nextUserId, user.id + 1);
		}
		JSONArray studentArray = seed.optJSONArray("students");
		for (int i = 0; studentArray != null && i < studentArray.length(); i++) {
			JSONObject s = studentArray.optJSONObject(i);
			Student student = new Student();
			student.id = s.optLong("id");
			student.name = s.optString("name");
			student.sex = s.optInt("sex");
			student.classId = s.optLong("classId");
			JSONArray parents = s.optJSONArray("parents");
			for (int k = 0; parents != null && k < parents.length(); k++) {
				student.parents.add(parents.optLong(k));
			}
			students.put(student.id, student);
		}
		JSONArray classArray = seed.optJSONArray("classes");
		for (int i = 0; classArray != null && i < classArray.length(); i++) {
			JSONObject c = classArray.optJSONObject(i);
			ClassInfo info = new ClassInfo();
			info.id = c.optLong("id");
			info.name = c.optString("name");
			info.gradeId = c.optLong("gradeId");
			info.taskid = c.optLong("taskid");
			info.createPersonId = c.optLong("createPersonID");
			info.avatar = c.optString("avatar");
			JSONArray teachers = c.optJSONArray("teachers");
			for (int k = 0; teachers != null && k < teachers.length(); k++) {
				JSONObject t = teachers.optJSONObject(k);
				info.teachers.put(t.optLong("userId"), t.optString("subject"));
			}
			classes.put(info.id, info);
			nextTaskId = Math.max(nextTaskId, info.taskid + 1);
		}
		JSONArray friendArray = seed.optJSONArray("friends");
		for (int i = 0; friendArray != null && i < friendArray.length(); i++) {
			JSONArray pair = friendArray.optJSONArray(i);
			friends.add(new long[] { pair.optLong(0), pair.optLong(1) });
		}
		JSONArray groupArray = seed.optJSONArray("discussionGroups");
		for (int i = 0; groupArray != null && i < groupArray.length(); i++) {
			JSONObject g = groupArray.optJSONObject(i);
			Discussion d = new Discussion();
			d.id = g.optLong("id");
			d.name = g.optString("name");
			d.taskid = g.optLong("taskid");
			d.type = g.optString("type");
			d.creator = g.optLong("creator");
			d.avatar = g.optString("avatar");
			JSONArray members = g.optJSONArray("members");
			for (int k = 0; members != null && k < members.length(); k++) {
				JSONObject m = members.optJSONObject(k);
				d.members.put(m.optLong("userId"), m.optInt("role"));
			}
			discussions.put(d.id, d);
			nextTaskId = Math.max(nextTaskId, d.taskid + 1);
		}
		survey = seed.optJSONObject("survey");
		plugins = seed.optJSONArray("plugins") != null ? seed.optJSONArray("plugins") : new JSONArray();
		appVersion = seed.optJSONObject("appVersion");
		config = seed.optJSONObject("config") != null ? seed.optJSONObject("config") : new JSONObject();
		courseware = seed.optJSONObject("courseware") != null ? seed.optJSONObject("courseware") : new JSONObject();
		officeGroups = seed.optJSONArray("officeGroups") != null ? seed.optJSONArray("officeGroups") : new JSONArray();
		JSONArray types = seed.optJSONArray("receiveFlagTypes");
		for (int i = 0; types != null && i < types.length(); i++) {
			receiveFlagTypes.add(types.optInt(i));
		}
		JSONArray activityArray = seed.optJSONArray("activities");
		for (int i = 0; activityArray != null && i < activityArray.length(); i++) {
			JSONObject a = activityArray.optJSONObject(i);
			activities.put(a.optString("id"), a.optString("url"));
		}
		loadClassData(seed);
	}

	/** The seed file: the system property stub.seed, or stubs/server/seed.json under the working directory. */
	public static File seedFile() {
		return new File(System.getProperty(SEED_PROPERTY, DEFAULT_SEED)).getAbsoluteFile();
	}

	/** A new store from the seed file; static files are served from "files" beside it. */
	public static Store load(File seed) throws IOException {
		String text = new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8);
		try {
			return new Store(new JSONObject(text), new File(seed.getParentFile(), "files"));
		} catch (org.json.JSONException e) {
			throw new IOException("seed " + seed + ": " + e.getMessage(), e);
		}
	}

	/** Loads a new store from the seed file and makes it the one current() returns. */
	public static synchronized Store reload() throws IOException {
		current = load(seedFile());
		return current;
	}

	/** The store the servers of this process work on, loaded from the seed file at first use. */
	public static synchronized Store current() throws IOException {
		if (current == null) {
			current = load(seedFile());
		}
		return current;
	}

	// ---- accounts

	public synchronized User userByPhone(String phone) {
		for (User user : users.values()) {
			if (user.phone.equals(phone)) {
				return user;
			}
		}
		return null;
	}

	public synchronized User user(long id) {
		return users.get(id);
	}

	public synchronized List<User> users() {
		return new ArrayList<User>(users.values());
	}

	/** A new account with one identity (TEACHER or PARENT). */
	public synchronized User addUser(String phone, String passwordMd5, String name, String nickName, int role) {
		User user = new User();
		user.id = nextUserId++;
		user.phone = phone;
		user.passwordMd5 = passwordMd5;
		user.name = name;
		user.nickName = nickName == null || nickName.isEmpty() ? name : nickName;
		user.teacher = role == TEACHER;
		user.parent = role == PARENT;
		users.put(user.id, user);
		return user;
	}

	/** Sets the password and ends the user's sessions, so signed-in devices sign in again. */
	public synchronized void setPassword(User user, String passwordMd5) {
		user.passwordMd5 = passwordMd5;
		sessions.values().removeIf(s -> s.user == user);
	}

	public synchronized void addIdentity(User user, int role) {
		if (role == TEACHER) {
			user.teacher = true;
		} else {
			user.parent = true;
		}
	}

	// ---- sessions

	/** A new token for the user signed in with the role. */
	public synchronized String openSession(User user, int role) {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder token = new StringBuilder();
		for (byte b : bytes) {
			token.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		sessions.put(token.toString(), new Session(user, role));
		return token.toString();
	}

	/** The session of a token, null when the token is unknown or has ended. */
	public synchronized Session session(String token) {
		return token == null ? null : sessions.get(token);
	}

	// ---- SMS codes

	/** A new 6-digit code for the phone and SMS type (1 sign-in, 2 register, 3 reset password). */
	public synchronized String newSmsCode(String phone, String smsType) {
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(phone + "/" + smsType, code);
		lastSmsCodes.put(phone, code);
		return code;
	}

	public synchronized String lastSmsCode(String phone) {
		return lastSmsCodes.get(phone);
	}

	/** The code sent to the phone for the SMS type, or null. */
	public synchronized String smsCode(String phone, String smsType) {
		return smsCodes.get(phone + "/" + smsType);
	}

	/** A code is used once. */
	public synchronized void useSmsCode(String phone, String smsType) {
		smsCodes.remove(phone + "/" + smsType);
	}

	// ---- school data

	public synchronized List<Student> children(User parent) {
		List<Student> list = new ArrayList<Student>();
		for (Student s : students.values()) {
			if (s.parents.contains(parent.id)) {
				list.add(s);
			}
		}
		return list;
	}

	public synchronized List<User> friendsOf(User user) {
		List<User> list = new ArrayList<User>();
		for (long[] pair : friends) {
			long other = pair[0] == user.id ? pair[1] : pair[1] == user.id ? pair[0] : -1;
			if (other >= 0 && users.containsKey(other)) {
				list.add(users.get(other));
			}
		}
		return list;
	}

	/** Teachers who teach a class of the school. */
	public synchronized List<User> schoolTeachers() {
		Set<Long> ids = new LinkedHashSet<Long>();
		for (ClassInfo c : classes.values()) {
			ids.addAll(c.teachers.keySet());
		}
		List<User> list = new ArrayList<User>();
		for (long id : ids) {
			if (users.containsKey(id)) {
				list.add(users.get(id));
			}
		}
		return list;
	}

	public synchronized List<Discussion> discussionsOf(User user) {
		List<Discussion> list = new ArrayList<Discussion>();
		for (Discussion d : discussions.values()) {
			if (d.members.containsKey(user.id)) {
				list.add(d);
			}
		}
		return list;
	}

	/**
	 * The chat ids ("100"/"300" + user id) of the members of the class or discussion group with
	 * this task id: a class's teachers and its students' parents, a group's members in their role.
	 */
	public synchronized List<String> groupMemberIds(long taskid) {
		Set<String> ids = new LinkedHashSet<String>();
		for (ClassInfo c : classes.values()) {
			if (c.taskid != taskid) {
				continue;
			}
			for (long teacher : c.teachers.keySet()) {
				ids.add("100" + teacher);
			}
			for (Student s : students.values()) {
				if (s.classId == c.id) {
					for (long parent : s.parents) {
						ids.add("300" + parent);
					}
				}
			}
		}
		for (Discussion d : discussions.values()) {
			if (d.taskid == taskid) {
				for (Map.Entry<Long, Integer> m : d.members.entrySet()) {
					ids.add((m.getValue() == TEACHER ? "100" : "300") + m.getKey());
				}
			}
		}
		return new ArrayList<String>(ids);
	}

	// ---- friends and discussion groups

	public synchronized boolean areFriends(User a, User b) {
		return friendsOf(a).contains(b);
	}

	public synchronized void addFriends(User a, User b) {
		if (!areFriends(a, b)) {
			friends.add(new long[] { a.id, b.id });
		}
	}

	public synchronized void removeFriends(User a, User b) {
		friends.removeIf(p -> (p[0] == a.id && p[1] == b.id) || (p[0] == b.id && p[1] == a.id));
	}

	/** The request from one user to another, or null. */
	public synchronized FriendRequest friendRequest(User from, User to) {
		for (FriendRequest r : friendRequests) {
			if (r.from == from.id && r.to == to.id) {
				return r;
			}
		}
		return null;
	}

	/** A new waiting request (an earlier one between the two, in that direction, is replaced). */
	public synchronized FriendRequest addFriendRequest(User from, User to, String reason) {
		friendRequests.removeIf(r -> r.from == from.id && r.to == to.id);
		FriendRequest r = new FriendRequest();
		r.from = from.id;
		r.to = to.id;
		r.reason = reason == null ? "" : reason;
		friendRequests.add(r);
		return r;
	}

	/** The requests sent to the user, newest first. */
	public synchronized List<FriendRequest> friendRequestsTo(User to) {
		List<FriendRequest> list = new ArrayList<FriendRequest>();
		for (FriendRequest r : friendRequests) {
			if (r.to == to.id) {
				list.add(0, r);
			}
		}
		return list;
	}

	public synchronized Discussion discussion(long id) {
		return discussions.get(id);
	}

	/** A new discussion group with a new id and task id; members maps user id to role. */
	public synchronized Discussion addDiscussion(String name, User creator, Map<Long, Integer> members) {
		Discussion d = new Discussion();
		d.id = newId();
		d.taskid = newTaskId();
		d.name = name;
		d.type = "0";
		d.creator = creator.id;
		d.members.putAll(members);
		discussions.put(d.id, d);
		return d;
	}

	public synchronized void removeDiscussion(Discussion d) {
		discussions.remove(d.id);
	}

	// ---- settings and survey

	public synchronized int receiveFlag(User user, int type) {
		Integer flag = user.receiveFlags.get(type);
		return flag == null ? 1 : flag;
	}

	public synchronized void setReceiveFlag(User user, int type, int flag) {
		user.receiveFlags.put(type, flag);
	}

	/** Whether a seed item (the survey, a plug-in) is for the user: its "userIds", or everyone when it has none. */
	public boolean offeredTo(JSONObject item, User user) {
		JSONArray ids = item.optJSONArray("userIds");
		if (ids == null) {
			return true;
		}
		for (int i = 0; i < ids.length(); i++) {
			if (ids.optLong(i) == user.id) {
				return true;
			}
		}
		return false;
	}

	public synchronized boolean surveyAnswered(User user) {
		return surveyScores.containsKey(user.id);
	}

	/** The user's answer to the survey, or null. */
	public synchronized String surveyScore(User user) {
		return surveyScores.get(user.id);
	}

	public synchronized void answerSurvey(User user, String score) {
		surveyScores.put(user.id, score);
	}

	// ---- classes: kinds, validation, join applications, class messages, class circle,
	// uploads, do-not-disturb settings, banner ads and teacher recommendations (ClassEndpoints)

	/** ClassInfo.classroomType: a school class, or a class a teacher created in the app. */
	public static final int SCHOOL_CLASS = 0;
	public static final int OWN_CLASS = 1;

	/** A class message (JXBean): a notice, homework, courseware or score to a class, or a parent's reply. */
	public static class ClassMessage {
		public long id;
		public long classId;
		/** smsMessageType: 2 notice, 4 score, 6 reply, 14 homework, 16 courseware */
		public int type;
		public long senderId;
		/** the teacher a reply (type 6) goes to; 0 for the others */
		public long receiverId;
		/** the students it is sent to; empty: the whole class */
		public final List<Long> studentIds = new ArrayList<Long>();
		public String subject = "";
		public String content;
		/** its pictures (a comma list), video and attachment addresses; empty when it has none */
		public String picUrls = "";
		public String videoUrl = "";
		public String fileUrl = "";
		/** yyyy-MM-dd HH:mm:ss; a timed message's show time, before which its receivers do not see it */
		public String time;
		/** users who deleted it from their list */
		public final Set<Long> deletedBy = new LinkedHashSet<Long>();
	}

	/** A post in the class circle (sendTalk) or a share to it (shareToClass). */
	public static class Talk {
		public long id;
		public long classId;
		public long userId;
		public int role;
		public String type;
		public String content;
		public String picurl;
		public String title = "";
		public String url = "";
		public String time;
	}

	/** class id to the class's kind, join validation and class-chat switch; missing: SCHOOL_CLASS, 0, 0 */
	private final Map<Long, int[]> classFlags = new HashMap<Long, int[]>();
	/** class id to the students whose join the class admin has not answered yet */
	private final Map<Long, List<Student>> applications = new HashMap<Long, List<Student>>();
	private final List<ClassMessage> classMessages = new ArrayList<ClassMessage>();
	private final List<Talk> talks = new ArrayList<Talk>();
	/** uploaded file name to its bytes, served under /files/ */
	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	/** user id + "/" + type (0 class, 1 discussion group, 2 friend) + "/" + id to 1 (do not disturb) */
	private final Map<String, Integer> unDisturb = new HashMap<String, Integer>();
	/** subject name to id */
	public final Map<String, Long> subjects = new LinkedHashMap<String, Long>();
	public JSONArray rollAds = new JSONArray();
	public JSONArray teacherRecommends = new JSONArray();
	private long nextId;

	private void loadClassData(JSONObject seed) {
		nextId = 10000;
		JSONArray subjectArray = seed.optJSONArray("subjects");
		for (int i = 0; subjectArray != null && i < subjectArray.length(); i++) {
			JSONObject s = subjectArray.optJSONObject(i);
			subjects.put(s.optString("name"), s.optLong("id"));
		}
		JSONArray classArray = seed.optJSONArray("classes");
		for (int i = 0; classArray != null && i < classArray.length(); i++) {
			JSONObject c = classArray.optJSONObject(i);
			classFlags.put(c.optLong("id"), new int[] { c.optInt("classroomType"), c.optInt("validationState"),
					c.optInt("isProhibitIM") });
			JSONArray apply = c.optJSONArray("applications");
			for (int k = 0; apply != null && k < apply.length(); k++) {
				JSONObject a = apply.optJSONObject(k);
				Student s = new Student();
				s.id = a.optLong("id");
				s.name = a.optString("name");
				s.sex = a.optInt("sex");
				s.classId = c.optLong("id");
				JSONArray parents = a.optJSONArray("parents");
				for (int j = 0; parents != null && j < parents.length(); j++) {
					s.parents.add(parents.optLong(j));
				}
				applications.computeIfAbsent(s.classId, id -> new ArrayList<Student>()).add(s);
				nextId = Math.max(nextId, s.id + 1);
			}
		}
		JSONArray messages = seed.optJSONArray("classMessages");
		for (int i = 0; messages != null && i < messages.length(); i++) {
			JSONObject m = messages.optJSONObject(i);
			ClassMessage msg = new ClassMessage();
			msg.id = m.optLong("id");
			msg.classId = m.optLong("classId");
			msg.type = m.optInt("type");
			msg.senderId = m.optLong("senderId");
			msg.receiverId = m.optLong("receiverId");
			JSONArray to = m.optJSONArray("studentIds");
			for (int k = 0; to != null && k < to.length(); k++) {
				msg.studentIds.add(to.optLong(k));
			}
			msg.subject = m.optString("subject");
			msg.content = m.optString("content");
			msg.picUrls = m.optString("picUrls");
			msg.videoUrl = m.optString("videoUrl");
			msg.fileUrl = m.optString("fileUrl");
			msg.time = m.optString("time");
			classMessages.add(msg);
			nextId = Math.max(nextId, msg.id + 1);
		}
		if (seed.optJSONArray("rollAds") != null) {
			rollAds = seed.optJSONArray("rollAds");
		}
		if (seed.optJSONArray("teacherRecommends") != null) {
			teacherRecommends = seed.optJSONArray("teacherRecommends");
		}
	}

	/** A new id for a class, discussion group, student, message, post or file. */
	public synchronized long newId() {
		return nextId++;
	}

	public synchronized List<ClassInfo> classes() {
		return new ArrayList<ClassInfo>(classes.values());
	}

	public synchronized ClassInfo classInfo(long id) {
		return classes.get(id);
	}

	/** A new class of kind OWN_CLASS created by the teacher, who is its only member. */
	public synchronized ClassInfo addClass(User teacher, String name, String avatar, int validationState) {
		ClassInfo info = new ClassInfo();
		info.id = newId();
		info.name = name;
		info.avatar = avatar;
		info.createPersonId = teacher.id;
		info.teachers.put(teacher.id, "");
		classes.put(info.id, info);
		classFlags.put(info.id, new int[] { OWN_CLASS, validationState, 0 });
		return info;
	}

	/** Takes the class away with its students' places, applications, messages and posts. */
	public synchronized void removeClass(ClassInfo info) {
		classes.remove(info.id);
		classFlags.remove(info.id);
		applications.remove(info.id);
		for (Student s : students.values()) {
			if (s.classId == info.id) {
				s.classId = 0;
			}
		}
		classMessages.removeIf(m -> m.classId == info.id);
		talks.removeIf(t -> t.classId == info.id);
	}

	private int[] flags(ClassInfo info) {
		return classFlags.computeIfAbsent(info.id, id -> new int[3]);
	}

	public synchronized int classroomType(ClassInfo info) {
		return flags(info)[0];
	}

	public synchronized int validationState(ClassInfo info) {
		return flags(info)[1];
	}

	public synchronized void setValidationState(ClassInfo info, int state) {
		flags(info)[1] = state;
	}

	public synchronized int isProhibitIM(ClassInfo info) {
		return flags(info)[2];
	}

	public synchronized void setProhibitIM(ClassInfo info, int state) {
		flags(info)[2] = state;
	}

	/** A task id no class or discussion group has had yet. */
	public synchronized long newTaskId() {
		return nextTaskId++;
	}

	public synchronized Student student(long id) {
		return students.get(id);
	}

	/** The students in the class. */
	public synchronized List<Student> classStudents(long classId) {
		List<Student> list = new ArrayList<Student>();
		for (Student s : students.values()) {
			if (s.classId == classId) {
				list.add(s);
			}
		}
		return list;
	}

	public synchronized List<Student> applications(long classId) {
		List<Student> list = applications.get(classId);
		return list == null ? new ArrayList<Student>() : new ArrayList<Student>(list);
	}

	/**
	 * A parent's request for the child's place in the class: a pupil record of the class, waiting
	 * for the admin when the class validates joins, else in the class at once; null when the child
	 * is in the class or has asked already.
	 */
	public synchronized Student applyJoin(ClassInfo info, Student child) {
		List<Student> there = classStudents(info.id);
		there.addAll(applications(info.id));
		for (Student s : there) {
			if (s == child || s.name.equals(child.name) && s.parents.equals(child.parents)) {
				return null;
			}
		}
		Student s = new Student();
		s.id = newId();
		s.name = child.name;
		s.sex = child.sex;
		s.classId = info.id;
		s.parents.addAll(child.parents);
		if (validationState(info) == 1) {
			applications.computeIfAbsent(info.id, id -> new ArrayList<Student>()).add(s);
		} else {
			students.put(s.id, s);
		}
		return s;
	}

	/**
	 * A teacher's request for a place in the class with the subject: waiting for the admin when the
	 * class validates joins, else in the class at once; false when in the class or asked already.
	 */
	public synchronized boolean applyJoin(ClassInfo info, User teacher, String subject) {
		if (info.teachers.containsKey(teacher.id) || info.applicants.containsKey(teacher.id)) {
			return false;
		}
		(validationState(info) == 1 ? info.applicants : info.teachers).put(teacher.id, subject);
		return true;
	}

	/** Answers a join application: approved, the student joins the class; refused, it is dropped. */
	public synchronized void answerApplication(Student applicant, boolean approve) {
		applications.get(applicant.classId).remove(applicant);
		if (approve) {
			students.put(applicant.id, applicant);
		}
	}

	public synchronized int unDisturb(User user, int type, long id) {
		Integer state = unDisturb.get(user.id + "/" + type + "/" + id);
		return state == null ? 0 : state;
	}

	public synchronized void setUnDisturb(User user, int type, long id, int state) {
		unDisturb.put(user.id + "/" + type + "/" + id, state);
	}

	public synchronized List<ClassMessage> classMessages(long classId) {
		List<ClassMessage> list = new ArrayList<ClassMessage>();
		for (ClassMessage m : classMessages) {
			if (m.classId == classId) {
				list.add(m);
			}
		}
		return list;
	}

	public synchronized ClassMessage classMessage(long id) {
		for (ClassMessage m : classMessages) {
			if (m.id == id) {
				return m;
			}
		}
		return null;
	}

	public synchronized void addClassMessage(ClassMessage message) {
		classMessages.add(message);
	}

	public synchronized void removeClassMessage(ClassMessage message) {
		classMessages.remove(message);
	}

	public synchronized List<Talk> talks(long classId) {
		List<Talk> list = new ArrayList<Talk>();
		for (Talk t : talks) {
			if (t.classId == classId) {
				list.add(t);
			}
		}
		return list;
	}

	public synchronized void addTalk(Talk talk) {
		talks.add(talk);
	}

	/** Keeps an uploaded file; answers the name it is served under (/files/NAME). */
	public synchronized String addUpload(String fileName, byte[] bytes) {
		int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
		String name = "upload_" + newId() + (dot >= 0 ? fileName.substring(dot).toLowerCase() : "");
		uploads.put(name, bytes);
		return name;
	}

	/** The bytes of an uploaded file, or null. */
	public synchronized byte[] upload(String name) {
		return uploads.get(name);
	}

	// ---- home-school messages and office SMS (JxhdEndpoints)

	/** The classes the user teaches. */
	public synchronized List<ClassInfo> classesTaught(User teacher) {
		List<ClassInfo> list = new ArrayList<ClassInfo>();
		for (ClassInfo c : classes.values()) {
			if (c.teachers.containsKey(teacher.id)) {
				list.add(c);
			}
		}
		return list;
	}
}
