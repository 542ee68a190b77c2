/*
 * Stands in for the CMCC user-feedback services that cmcc.js.rdc.libuserrequest.CommFeedBack posts
 * to: http://fb.service.example/feedback/report (form body "msg=<json>", the JSON as it is; answers
 * {"flag":1,"msg":...}, flag 1 = accepted) and http://nps.service.example/advice/nps (JSON body,
 * fbinfo.nps; with ?satisfaction=1 fbinfo.sfn; answers {"result":0,"message":...}, result 0 =
 * accepted). A post is accepted when its check is the lowercase hex MD5 of
 * appkey + appname + appver + phone + content + timestamp (UTF-8, a missing value counting as
 * empty), the value of the libcommcheck stand-in; accepted posts are printed.
 */
package com.ralsarex.stub;

import org.json.JSONObject;

public class CmccFeedback {

	/** The check of a post: md5 over appinfo, userinfo.phone, the content and fbinfo.timestamp. */
	static boolean checked(JSONObject post, String content) {
		JSONObject app = post.optJSONObject("appinfo") != null ? post.optJSONObject("appinfo") : new JSONObject();
		JSONObject user = post.optJSONObject("userinfo") != null ? post.optJSONObject("userinfo") : new JSONObject();
		JSONObject fb = post.optJSONObject("fbinfo") != null ? post.optJSONObject("fbinfo") : new JSONObject();
		String check = Envelope.md5(app.optString("appkey") + app.optString("appname") + app.optString("appver")
				+ user.optString("phone") + content + fb.optString("timestamp"));
		return check.equals(post.optString("check"));
	}

	/** feedback/report: body "msg=" + JSON with fbinfo {type1, type2, type3, content, timestamp}. */
	public static JSONObject feedback(String body) throws Exception {
		JSONObject answer = new JSONObject();
		JSONObject post;
		try {
			post = new JSONObject(body.startsWith("msg=") ? body.substring(4) : body);
		} catch (org.json.JSONException e) {
			answer.put("flag", 0);
			answer.put("msg", "报文格式错误");
			return answer;
		}
		JSONObject fb = post.optJSONObject("fbinfo");
		String content = fb == null ? "" : fb.optString("content");
		if (fb == null || content.isEmpty()) {
			answer.put("flag", 0);
			answer.put("msg", "反馈内容为空");
		} else if (!checked(post, content)) {
			answer.put("flag", 0);
			answer.put("msg", "校验失败");
		} else {
			System.out.println("[stub server] feedback from " + post.optJSONObject("userinfo") + ": "
					+ fb.optString("type1") + "/" + fb.optString("type2") + "/" + fb.optString("type3") + " "
					+ content);
			answer.put("flag", 1);
			answer.put("msg", "反馈已提交");
		}
		return answer;
	}

	/** advice/nps: JSON with fbinfo {nps | sfn (satisfaction), timestamp}; the score is 0 to 10. */
	public static JSONObject nps(String body, boolean satisfaction) throws Exception {
		JSONObject answer = new JSONObject();
		JSONObject post;
		try {
			post = new JSONObject(body);
		} catch (org.json.JSONException e) {
			answer.put("result", 1);
			answer.put("message", "报文格式错误");
			return answer;
		}
		JSONObject fb = post.optJSONObject("fbinfo");
		String score = fb == null ? "" : fb.optString(satisfaction ? "sfn" : "nps");
		int value;
		try {
			value = Integer.parseInt(score);
		} catch (NumberFormatException e) {
			value = -1;
		}
		if (value < 0 || value > 10) {
			answer.put("result", 1);
			answer.put("message", "评分无效");
		} else if (!checked(post, score)) {
			answer.put("result", 1);
			answer.put("message", "校验失败");
		} else {
			System.out.println("[stub server] " + (satisfaction ? "satisfaction" : "NPS") + " score " + value
					+ " from " + post.optJSONObject("userinfo"));
			answer.put("result", 0);
			answer.put("message", "提交成功");
		}
		return answer;
	}
}
