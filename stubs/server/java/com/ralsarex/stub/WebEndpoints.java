/*
 * Stands in for the backend's H5 side (http://service.example/educloud2/ucenter/...) and the
 * endpoints of the web screens: the H5 pages NewWebViewActivity, PushMsgWebViewActivity,
 * CommonWebViewActivity and the ad / photo-wall browsers open, each a tiny HTML page whose buttons
 * call the app's JavaScript bridge "injs" as the real pages do; the files the app uploaded
 * (/files/upload/<name>); the API endpoints getActivityUrl, uploadMyAvatar and joinPhotoWall,
 * with the multipart form the uploads come in; and the class join request that the parent's child
 * page makes (/classroomApi/applyJoinClassroom, Consts.SERVER_Apply_EnterClassroom).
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
	/** The join request the child page's links make (Consts.SERVER_Apply_EnterClassroom). */
	public static final String APPLY_PATH = "/classroomApi/applyJoinClassroom";
	/** The class QR code the detail page shows: the class invitation page's address. */
	public static final String QR_NAME = "qr_class_3001.png";
	public static final String QR_TEXT = H5 + "/h5reg/toInvitation?classId=3001";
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
		return path.startsWith(H5_PATH + "/") || path.startsWith(UPLOAD_PREFIX) || path.equals(APPLY_PATH);
	}

	/** The bytes of a file part of the request, or null. */
	private static byte[] upload(Api.Call call, String name) {
		Api.Upload upload = call.uploads.get(name);
		return upload == null ? null : upload.bytes;
	}

	/** The page or uploaded file at the address; null when there is none. */
	public static Page page(Store store, String method, URI uri, byte[] body) throws Exception {
		String path = uri.getPath();
		if (path.startsWith(UPLOAD_PREFIX)) {
			String name = path.substring(UPLOAD_PREFIX.length());
			if (name.equals(QR_NAME)) {
				return new Page("image/png", qrPng(QR_TEXT));
			}
			byte[] file = store.upload(name);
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
		if (path.startsWith(H5_PATH + "/s/")) {
			String target;
			synchronized (store) {
				int n = Integer.parseInt(path.substring((H5_PATH + "/s/").length()));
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
			String pics = FILES + "pic_1.png," + FILES + "pic_2.png," + FILES + "upload/" + QR_NAME;
			b.append("<p id=\"content\">本周五下午开家长会，请准时参加。</p>");
			b.append(button("picture", "查看图片", "showPicture00", "0", pics));
			b.append(button("video", "播放视频", "playHtmlVideo", FILES + "lesson.mp4", "课堂视频"));
			b.append(button("share", "分享", "shareToClassP", FILES + "pic_1.png", "家长会通知", "", "本周五下午开家长会",
					H5 + "/homeSchoolH5/homeSchool", "2", "", "", "", "1"));
			b.append(button("disk", "打开附件", "OpenDiskData0", FILES + "homework.txt", "9001"));
			b.append(button("classPage", "班级圈", "ClassZonePush", "8001", H5 + "/homeSchoolH5/shareTalk"));
		} else if (page.startsWith("/homeSchoolH5/")) {
			title = "班级圈";
			b.append("<p id=\"talk\">").append(params.optString("talkId", "")).append("</p>");
			b.append(button("classPage", "说说详情", "ClassZonePush", "8001", H5 + "/homeSchoolH5/shareTalk"));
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
				b.append("<a id=\"child_").append(child.id).append("\" href=\"http://").append(BackendServer.HOST)
						.append(APPLY_PATH).append("?token=").append(URLEncoder.encode(token, "UTF-8"))
						.append("&amp;classId=").append(params.optLong("classId")).append("&amp;studentId=")
						.append(child.id).append("\">").append(child.name).append("</a>");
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
	 * applyJoinClassroom ?token, classId, studentId: the parent asks for the child's place in the
	 * class; it waits for the admin when the class validates joins, else the child joins at once
	 */
	private static String applyJoinClassroom(Store store, Store.Session session, Map<String, String> query) {
		String title = "申请加入班级";
		Store.ClassInfo info = store.classInfo(parseId(query.get("classId")));
		Store.Student child = store.student(parseId(query.get("studentId")));
		String result;
		if (session == null || session.role != Store.PARENT) {
			result = "请用家长身份申请";
		} else if (info == null) {
			result = "班级不存在";
		} else if (child == null || !child.parents.contains(session.user.id)) {
			result = "不是您的孩子";
		} else if (store.applyJoin(info, child) == null) {
			result = "孩子已在班级中或已申请";
		} else {
			result = store.validationState(info) == 1 ? "申请已提交，请等待班主任审核" : "已加入班级";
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
