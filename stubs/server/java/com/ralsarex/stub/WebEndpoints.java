/*
 * Stands in for the backend's H5 side (http://service.example/educloud2/ucenter/...) and the
 * endpoints of the web screens: the H5 pages NewWebViewActivity, PushMsgWebViewActivity,
 * CommonWebViewActivity and the ad / photo-wall browsers open, each a tiny HTML page whose buttons
 * call the app's JavaScript bridge "injs" as the real pages do; the files the app uploaded
 * (/files/upload/<name>); the API endpoints getActivityUrl, uploadMyAvatar and joinPhotoWall,
 * with the multipart form the uploads come in; the class QR pictures (/files/qr_class_<id>.png, the
 * class's invitation address); and the class join request that the parent's child page and the
 * teacher's subject page make (/classroomApi/applyJoinClassroom, Consts.SERVER_Apply_EnterClassroom).
 * A page opened with POST carries the app's signed h5 envelope (NewWebViewActivity.loadUrl): the
 * token in extend must be a signed-in session, sig must match when the envelope is versioned
 * (secretVersion; the push pages' envelope has none), and userType must be the session's identity.
 * A GET page is public unless it names a token (?token= of the push pages), which must be live.
 */
package com.ralsarex.stub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class WebEndpoints {
	public static final String H5_PATH = "/educloud2/ucenter";
	public static final String UPLOAD_PREFIX = "/files/upload/";
	public static final String FILES = "http://" + BackendServer.HOST + "/files/";
	public static final String H5 = "http://" + BackendServer.HOST + H5_PATH;
	/** The join request the child and subject pages' links make (Consts.SERVER_Apply_EnterClassroom). */
	public static final String APPLY_PATH = "/classroomApi/applyJoinClassroom";
	/** A class's QR picture (ClassEndpoints' classroomQrCode): /files/qr_class_<id>.png, its invitation address. */
	public static final String QR_PREFIX = StaticFiles.PREFIX + "qr_class_";
	public static final String INVITATION = H5 + "/h5reg/toInvitation?classId=";
	/** The plug-in the app-recommendation page opens (the tests put it into the store's plugins). */
	public static final String PLUGIN_PACKAGE = "com.ralsarex.plugin.demo";

	/** A served page or file. */
	public static class Page {
		public final String contentType;
		public final byte[] bytes;

		Page(String contentType, byte[] bytes) {
			this.contentType = contentType;
			this.bytes = bytes;
		}
	}

	public static void register(Api api) {
		api.add("getActivityUrl", true, WebEndpoints::getActivityUrl);
		api.add("uploadMyAvatar", true, WebEndpoints::uploadMyAvatar);
		api.add("joinPhotoWall", true, WebEndpoints::joinPhotoWall);
		api.add("shareChannel", true, WebEndpoints::shareChannel);
	}

	/** shareChannel {url}: data, a short address that leads to the url (served by page()) */
	static JSONObject shareChannel(Api.Call call) throws Exception {
		String url = call.required("url");
		synchronized (call.store) {
			call.store.shortUrls.add(url);
			return Api.ok("", H5 + "/s/" + call.store.shortUrls.size());
		}
	}

	/** getActivityUrl {id}: url, the activity's page (read at the top level) */
	static JSONObject getActivityUrl(Api.Call call) throws Exception {
		String url = call.store.activities.get(call.required("id"));
		if (url == null) {
			throw new Api.Failure("活动不存在");
		}
		JSONObject answer = Api.ok("");
		answer.put("url", url);
		return answer;
	}

	/** uploadMyAvatar {fileupload}: keeps the picture as the user's avatar; data = its address */
	static JSONObject uploadMyAvatar(Api.Call call) throws Exception {
		byte[] picture = upload(call, "fileupload");
		if (picture == null || picture.length == 0) {
			throw new Api.Failure("请选择头像图片");
		}
		Store.User user = call.user();
		String url = upload(call.store, "avatar_" + user.id, picture);
		synchronized (call.store) {
			user.avatar = url;
		}
		return Api.ok("头像修改成功", url);
	}

	/**
	 * joinPhotoWall {id (the wall's activity), studentId, content, fileupload}: puts the photo on the
	 * wall; a parent may name only an own child.
	 */
	static JSONObject joinPhotoWall(Api.Call call) throws Exception {
		Store store = call.store;
		String id = call.required("id");
		if (!store.activities.containsKey(id)) {
			throw new Api.Failure("照片墙不存在");
		}
		byte[] photo = upload(call, "fileupload");
		if (photo == null || photo.length == 0) {
			throw new Api.Failure("请选择照片");
		}
		String studentId = call.param("studentId");
		if (!studentId.isEmpty()) {
			boolean own = false;
			for (Store.Student s : store.children(call.user())) {
				own |= String.valueOf(s.id).equals(studentId);
			}
			if (!own) {
				throw new Api.Failure("只能为自己的孩子上墙");
			}
		}
		JSONObject entry = new JSONObject();
		entry.put("id", id);
		entry.put("studentId", studentId);
		entry.put("content", call.param("content"));
		entry.put("userId", call.user().id);
		entry.put("url", upload(store, "wall_" + id, photo));
		synchronized (store) {
			store.wallPhotos.add(entry);
		}
		return Api.ok("上墙成功");
	}

	private static String upload(Store store, String prefix, byte[] bytes) {
		return FILES + "upload/" + store.addUpload(prefix + ".jpg", bytes);
	}

	public static boolean serves(String path) {
		return path.startsWith(H5_PATH + "/") || path.startsWith(UPLOAD_PREFIX) || path.startsWith(QR_PREFIX)
				|| path.equals(APPLY_PATH);
	}

	/** The bytes of a file part of the request, or null. */
	private static byte[] upload(Api.Call call, String name) {
		Api.Upload upload = call.uploads.get(name);
		return upload == null ? null : upload.bytes;
	}

	/** The page or uploaded file at the address; null when there is none. */
	public static Page page(Store store, String method, URI uri, byte[] body) throws Exception {
		String path = uri.getPath();
		if (path.startsWith(QR_PREFIX)) {
			Store.ClassInfo info = store.classInfo(parseId(path.substring(QR_PREFIX.length()).replace(".png", "")));
			return info == null ? null : new Page("image/png", qrPng(INVITATION + info.id));
		}
		if (path.startsWith(UPLOAD_PREFIX)) {
			byte[] file = store.upload(path.substring(UPLOAD_PREFIX.length()));
			return file == null ? null : new Page(StaticFiles.contentType(path), file);
		}
		Map<String, String> form = Envelope.parseForm(new String(body, StandardCharsets.UTF_8));
		Map<String, String> query = Envelope.parseForm(uri.getRawQuery());
		Store.Session session = null;
		String token = "";
		JSONObject params = new JSONObject();
		String refused = null;
		if ("POST".equals(method) && form.containsKey("appToken")) {
			// an application's page (openHtml50000): the app token is the session's token
			token = form.get("appToken");
			session = store.session(token);
			refused = session == null ? "登录已失效，请重新登录" : null;
		} else if ("POST".equals(method)) {
			try {
				params = form.get("secretStr") == null ? params : new JSONObject(Envelope.decode(form.get("secretStr")));
				String extend = form.get("extend") == null ? "" : Envelope.decode(form.get("extend"));
				token = extend.contains(",") ? extend.substring(0, extend.indexOf(',')) : extend;
				session = store.session(token);
			} catch (Exception e) {
				refused = "报文解密失败";
			}
			if (refused == null && form.containsKey("secretVersion") && !signed(form)) {
				refused = "签名错误";
			} else if (refused == null && session == null) {
				refused = "登录已失效，请重新登录";
			} else if (refused == null && form.containsKey("userType")
					&& !form.get("userType").equals(String.valueOf(session.role))) {
				refused = "身份不符";
			}
		} else if (query.containsKey("token")) {
			token = query.get("token");
			session = store.session(token);
			refused = session == null ? "登录已失效，请重新登录" : null;
		}
		for (Map.Entry<String, String> q : query.entrySet()) { // a page's address may carry its parameters too
			if (!params.has(q.getKey())) {
				params.put(q.getKey(), q.getValue());
			}
		}
		if (path.startsWith(H5_PATH + "/s/")) {
			String target;
			synchronized (store) {
				// the app adds the channel: /s/<n>/<channel>
				int n = (int) parseId(path.substring((H5_PATH + "/s/").length()).split("/")[0]);
				target = n >= 1 && n <= store.shortUrls.size() ? store.shortUrls.get(n - 1) : null;
			}
			return target == null ? null : new Page("text/html; charset=utf-8", ("<html><head><meta http-equiv=\"refresh\" content=\"0;url="
					+ target + "\"></head></html>").getBytes(StandardCharsets.UTF_8));
		}
		String html = refused != null ? html("提示", "", "<p id=\"error\">" + refused + "</p>")
				: path.equals(APPLY_PATH) ? applyJoinClassroom(store, session, query)
				: render(store, path.substring(H5_PATH.length()), session, token, params);
		return new Page("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	/** sig over the envelope's own fields (the h5 form adds osType, userType and a after signing) */
	private static boolean signed(Map<String, String> form) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String key : new String[] { "commandtype", "extend", "origin", "secretStr", "secretVersion" }) {
			fields.put(key, form.get(key));
		}
		return Envelope.sign(fields).equalsIgnoreCase(form.get("sig"));
	}

	private static String render(Store store, String page, Store.Session session, String token,
			JSONObject params) throws Exception {
		Store.User me = session == null ? null : session.user;
		StringBuilder b = new StringBuilder();
		if (me != null) {
			b.append("<p id=\"user\">").append(me.name).append("</p>");
		}
		String title;
		String onload = "";
		if (page.startsWith("/html5/friend/profile")) {
			title = "个人信息";
			Store.User who = params.has("userid") ? store.user(params.optLong("userid")) : me;
			if (who == null) {
				return html(title, "", "<p id=\"error\">用户不存在</p>");
			}
			b.append("<p id=\"name\">").append(who.name).append("</p><img id=\"avatar\" src=\"")
					.append(who.avatar).append("\">");
			if (who == me) {
				b.append(button("avatar", "更换头像", "uploadHtmlPic", me.id));
			} else {
				b.append(button("chat", "发消息", "sendHtmlChat0", who.id, who.name, 1));
				b.append(button("call", "打电话", "callHtmlPhone", who.phone));
				b.append(button("sms", "发短信", "sendMessageH5", who.phone, who.name + "，您好"));
			}
		} else if (page.startsWith("/homeSchoolH5/homeSchool") || page.startsWith("/officeMsgH5/")) {
			title = "详情";
			String id = params.optString("messageId");
			String[] m = me == null ? null : message(store, me, id, params.optString("smsMessageType"));
			if (m == null) {
				return html(title, "", "<p id=\"error\">消息不存在或您无权查看</p>");
			}
			b.append("<p id=\"content\">").append(m[0]).append("</p>");
			if (!m[1].isEmpty()) {
				b.append(button("picture", "查看图片", "showPicture00", "0", m[1]));
			}
			if (!m[2].isEmpty()) {
				b.append(button("video", "播放视频", "playHtmlVideo", m[2], m[0]));
			}
			if (!m[3].isEmpty()) {
				b.append(button("disk", "打开附件", "OpenDiskData0", m[3], id));
			}
			b.append(button("share", "分享", "shareToClassP", m[1].split(",")[0], m[0], "", m[0], H5 + page, "2", "", "",
					"", id));
		} else if (page.startsWith("/homeSchoolH5/")) {
			// the class circle (classId) or one post of it (shareTalk, talkId): posts and shares, oldest first
			title = "班级圈";
			for (Store.ClassInfo c : store.classes()) {
				for (Store.Talk t : store.talks(c.id)) {
					if (t.classId == params.optLong("classId") || t.id == params.optLong("talkId")) {
						Store.User who = store.user(t.userId);
						b.append("<p id=\"talk_").append(t.id).append("\">").append(who == null ? "" : who.name)
								.append("：").append(t.content).append("</p>");
						if (!t.url.isEmpty()) {
							b.append("<a id=\"share_").append(t.id).append("\" href=\"").append(t.url).append("\">")
									.append(t.title).append("</a>");
						}
						b.append(button("detail_" + t.id, "详情", "ClassZonePush", t.id, H5 + "/homeSchoolH5/shareTalk"));
					}
				}
			}
		} else if (page.startsWith("/h5reg/toInvitation")) {
			// the class's invitation (class search, class QR, invitation link): the class, and its
			// join page for the user's identity
			title = "班级信息";
			Store.ClassInfo info = store.classInfo(params.optLong("classId"));
			if (info == null) {
				return html(title, "", "<p id=\"error\">班级不存在</p>");
			}
			Store.User admin = store.user(info.createPersonId);
			b.append("<p id=\"className\">").append(info.name).append("</p><p id=\"admin\">")
					.append(admin == null ? "" : admin.name).append("</p>");
			if (session != null) {
				b.append(session.role == Store.TEACHER
						? link("join", "申请加入", H5_PATH + "/h5reg/toSubjectPage", token, "classid=" + info.id)
						: link("join", "申请加入", H5_PATH + "/html5/child/getChildList", token, "classId=" + info.id));
			}
		} else if (page.startsWith("/h5reg/toSubjectPage")) {
			// the teacher's join page (ClassSearchActivity 申请加入): one link per subject, each asking
			// for the teacher's place in the class
			title = "选择科目";
			if (session == null || session.role != Store.TEACHER) {
				return html(title, "", "<p id=\"error\">请用教师身份申请</p>");
			}
			for (Map.Entry<String, Long> subject : store.subjects.entrySet()) {
				b.append(link("subject_" + subject.getValue(), subject.getKey(), APPLY_PATH, token, "classId="
						+ params.optLong("classid") + "&amp;subject=" + URLEncoder.encode(subject.getKey(), "UTF-8")));
			}
		} else if (page.startsWith("/H5resource/findResLable")) {
			title = "筛选";
			onload = call("modifyH5Title", "筛选", "0");
			b.append(button("pick", "确定", "findResList00", "小学", "人教版", "1", "1", "上学期"));
		} else if (page.startsWith("/H5resource/")) {
			title = "教师点播";
			onload = call("modifyH5Title", "教师点播", "1");
			b.append(button("video", "播放", "playHtmlVideo", FILES + "lesson.mp4", "课堂视频"));
		} else if (page.startsWith("/H5app/")) {
			title = "应用";
			b.append(button("plugin", "打开插件", "OpenOtherAPK0", PLUGIN_PACKAGE, "", token));
			b.append(button("app", "应用详情", "openHtml50000", H5 + "/H5app/detail", token, "1"));
			b.append(button("download", "下载应用", "downloadApp00", "0", "com.example.none", "main", "",
					FILES + "app.apk", token, "1"));
		} else if (page.startsWith("/activityZp/index/")) {
			String id = page.substring("/activityZp/index/".length());
			title = "照片墙";
			synchronized (store) {
				for (JSONObject photo : store.wallPhotos) {
					if (photo.optString("id").equals(id)) {
						b.append("<p class=\"photo\"><img src=\"").append(photo.optString("url")).append("\">")
								.append(photo.optString("content")).append("</p>");
					}
				}
			}
			String child = "";
			if (me != null && !store.children(me).isEmpty()) {
				child = String.valueOf(store.children(me).get(0).id);
			}
			b.append(button("wall", "我要上墙", "upPhotoWall00", child, "1", id));
		} else if (page.startsWith("/html5/child/getChildList")) {
			// the parent's add-child page (ClassSearchActivity 申请加入): one link per child, each
			// asking for the child's place in the class
			title = "选择孩子";
			if (session == null || session.role != Store.PARENT) {
				return html(title, "", "<p id=\"error\">请用家长身份申请</p>");
			}
			for (Store.Student child : store.children(me)) {
				b.append(link("child_" + child.id, child.name, APPLY_PATH, token, "classId=" + params.optLong("classId")
						+ "&amp;studentId=" + child.id));
			}
		} else if (page.startsWith("/sub/html5/index")) {
			title = "订阅";
			String id = page.length() > "/sub/html5/index/".length() ? page.substring("/sub/html5/index/".length()) : "";
			b.append(button("unsubscribe", "取消订阅", "delSubscibe00", id.isEmpty() ? 0 : Long.parseLong(id)));
			b.append(button("comment", "评论", "H5CallComment", "1"));
		} else {
			title = "页面";
		}
		b.append(button("close", "关闭", "finishWebview"));
		return html(title, onload, b.toString());
	}

	/**
	 * The class message (an office SMS for smsMessageType 1) of the id as {content, pictures, video,
	 * attachment}, when the user sent it or received it and its time has come; else null.
	 */
	private static String[] message(Store store, Store.User me, String id, String smsMessageType) {
		synchronized (store) {
			if ("1".equals(smsMessageType)) {
				JSONObject m = JxhdEndpoints.message(store.officeMessages, parseId(id));
				return m != null && (m.optLong("sender") == me.id || JxhdEndpoints.shown(m)
						&& JxhdEndpoints.contains(m.optJSONArray("receivers"), me.id))
						? new String[] { m.optString("content"), "", "", "" } : null;
			}
			Store.ClassMessage m = store.classMessage(parseId(id));
			if (m == null) {
				return null;
			}
			boolean received = m.type == 6 && m.receiverId == me.id;
			for (Store.Student s : store.classStudents(m.classId)) {
				received |= m.type != 6 && s.parents.contains(me.id)
						&& (m.studentIds.isEmpty() || m.studentIds.contains(s.id));
			}
			return m.senderId == me.id || received && m.time.compareTo(JxhdEndpoints.now()) <= 0
					? new String[] { m.content, m.picUrls, m.videoUrl, m.fileUrl } : null;
		}
	}

	/** A link to a page that the user's token opens: path?token=...&amp;query. */
	private static String link(String id, String label, String path, String token, String query) throws Exception {
		return "<a id=\"" + id + "\" href=\"http://" + BackendServer.HOST + path + "?token="
				+ URLEncoder.encode(token, "UTF-8") + "&amp;" + query + "\">" + label + "</a>";
	}

	/**
	 * applyJoinClassroom ?token, classId, then studentId (a parent asks for the child's place in the
	 * class) or subject (a teacher asks for a place teaching it): it waits for the admin when the
	 * class validates joins, else the child or teacher joins at once
	 */
	private static String applyJoinClassroom(Store store, Store.Session session, Map<String, String> query) {
		String title = "申请加入班级";
		Store.ClassInfo info = store.classInfo(parseId(query.get("classId")));
		Store.Student child = store.student(parseId(query.get("studentId")));
		String joined = info != null && store.validationState(info) == 1 ? "申请已提交，请等待班主任审核" : "已加入班级";
		String result;
		if (session == null) {
			result = "登录已失效，请重新登录";
		} else if (info == null) {
			result = "班级不存在";
		} else if (session.role == Store.TEACHER) {
			result = store.applyJoin(info, session.user, query.getOrDefault("subject", "")) ? joined : "您已在班级中或已申请";
		} else if (child == null || !child.parents.contains(session.user.id)) {
			result = "不是您的孩子";
		} else if (store.applyJoin(info, child) == null) {
			result = "孩子已在班级中或已申请";
		} else {
			result = joined;
		}
		return html(title, "", "<p id=\"result\">" + result + "</p>" + button("close", "关闭", "finishWebview"));
	}

	private static long parseId(String value) {
		try {
			return Long.parseLong(value);
		} catch (Exception e) {
			return 0;
		}
	}

	private static String html(String title, String onload, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body"
				+ (onload.isEmpty() ? "" : " onload=\"" + onload + "\"") + "><h1 id=\"title\">" + title + "</h1>"
				+ body + "</body></html>";
	}

	private static String button(String id, String label, String method, Object... args) {
		return "<button id=\"" + id + "\" onclick=\"" + call(method, args) + "\">" + label + "</button>";
	}

	/** injs.method('a',2,...): strings quoted, numbers as they are */
	private static String call(String method, Object... args) {
		StringBuilder b = new StringBuilder("injs.").append(method).append('(');
		for (int i = 0; i < args.length; i++) {
			b.append(i > 0 ? "," : "");
			b.append(args[i] instanceof Number ? String.valueOf(args[i])
					: "'" + String.valueOf(args[i]).replace("'", "\\'") + "'");
		}
		return b.append(')').toString();
	}

	static byte[] qrPng(String text) throws Exception {
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < matrix.getHeight(); y++) {
			for (int x = 0; x < matrix.getWidth(); x++) {
				image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
