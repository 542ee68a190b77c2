/*
 * Holds the data of one edited teaching post: notification targets (organizations or users),
 * subject, grade, semester, courseware and attached media. parseFromJson copies each key into the
 * string field of the same name and builds the nested courseware type list through CoursewareType.
 * The array overload feeds each element through it in order. Multi-value fields stay as
 * comma-joined strings and are not split here.
 */
package com.ralsarex.mobile72.js.data.http;

import com.ralsarex.mobile72.js.data.CoursewareType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JXEditBean implements Serializable {
	private static final long serialVersionUID = 1L;

	public String orgIds;// 通知对象：org ID,多个英文逗号隔开 （注意 上面string内容有两种情况：一种是
							// NULL ,一种不是NULL,下面的字 段当中 不管哪个接口 返回字段只要是多值中间都是用英文的逗号隔开的 切记
							// 英文的逗号）
	public String orgNames;// 班级名称(注释同上)
	public String orgTypes;// 用于标识 班级、区域 有多种：班级：1005 区域 3
	public String userIds;// 通知对象：用户id 多个英文逗号(,)隔开(注释同上 注意先判断是否有)
	public String userNames;// ，赋值人员的名字 通过“userIds,”得出(注释同上 注意先判断是否有)
	public String userOrgIds;// “userOrgIds”用户所属的机构id
	public String userOrgTypes;// “userOrgTypes”用户所属的机构类型
	public String hSubjectId;// “hSubject”学科id,多个英文逗号(,)隔开
	public String hSubjectName;// “hSubject”学科name,多个英文逗号(,)隔开
	public String picUrls;// “picUrl”图片地址,多个英文逗号(,)隔开
	public String voiceUrl;// “voiceUrl”讲课音频地址
	public String voicenum;// “voicenum”语音时长
	public String videoUrl;// “videoUrl”讲课视频地址
	public String videoCover;// “videoCover”讲课视频封面图片地址
	public String gradeName;// “gradeName”年级名称
	public String gradeId;// “gradeId”年级ID
	public String subjectId;// “subjectId”学科ID
	public String subjectName;// “subjectName”学科名称
	public String semesterId;// “semesterId”学段编号
	public String semesterName;// “semesterName”学段名称
	public String coursewareId;// “coursewareId”课件种类
	public String coursewareName;// “coursewareName”课件种类
	public String content;// “content” 输入文字内容
	/**
	 * The only nested value; rather than a comma-joined string, it is a list parsed from the
	 * coursewareTypeList array.
	 */
	public List<CoursewareType> coursewareTypeList;

	// 通知对象
	// (对象里面的 orgIds orgName 内容默认是 NULL 表示对象不存在)
	// (对象里面 不会同时有多个对象出现 就是不会出现 班级对象和用户对象同时不为空的情况 )
	public static JXEditBean parseFromJson(JSONObject jsonObj) {
		// Field names match the JSON keys exactly, and a missing key gives "" rather than null
		// through optString, so absent targets show up as empty text.
		JXEditBean item = new JXEditBean();
		item.orgIds = jsonObj.optString("orgIds");
		item.orgNames = jsonObj.optString("orgNames");
		item.orgTypes = jsonObj.optString("orgTypes");
		item.userIds = jsonObj.optString("userIds");
		item.userNames = jsonObj.optString("userNames");
		item.userOrgIds = jsonObj.optString("userOrgIds");
		item.userOrgTypes = jsonObj.optString("userOrgTypes");
		item.hSubjectId = jsonObj.optString("hSubjectId");
		item.hSubjectName = jsonObj.optString("hSubjectName");
		item.picUrls = jsonObj.optString("picUrls");
		item.voiceUrl = jsonObj.optString("voiceUrl");
		item.voicenum = jsonObj.optString("voicenum");
		item.videoUrl = jsonObj.optString("videoUrl");
		item.videoCover = jsonObj.optString("videoCover");
		item.gradeName = jsonObj.optString("gradeName");
		item.gradeId = jsonObj.optString("gradeId");
		item.subjectId = jsonObj.optString("subjectId");
		item.subjectName = jsonObj.optString("subjectName");
		item.semesterId = jsonObj.optString("semesterId");
		item.semesterName = jsonObj.optString("semesterName");
		item.coursewareId = jsonObj.optString("coursewareId");
		item.coursewareName = jsonObj.optString("coursewareName");
		item.content = jsonObj.optString("content");
		// optJSONArray yields null when the key is missing or is not an array, and that value is
		// passed on to CoursewareType as is.
		item.coursewareTypeList = CoursewareType
				.parseFromJsonList(jsonObj.optJSONArray("coursewareTypeList"));
		return item;
	}

	/**
	 * Returns a new list in array order, empty when the array is null or has no entries, and never
	 * null.
	 */
	public static List<JXEditBean> parseFromJson(JSONArray array) {
		List<JXEditBean> appapis = new ArrayList<JXEditBean>();
		if (array != null && array.length() > 0) {
			for (int i = 0; i < array.length(); i++) {
				JXEditBean appapi = JXEditBean.parseFromJson(array
						.optJSONObject(i));
				if (appapi != null)
					appapis.add(appapi);
			}
		}
		return appapis;
	}

}
