/*
 * Represents one student's attendance record, which is also reused for leave-confirmation lists,
 * built from a single JSON object or from a whole array. Parsing fills the fields through the
 * setters. The checkbox selection flag is left out of parsing and changes only through setChecked.
 */
package com.ralsarex.mobile72.js.data.http;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttenDetailBean implements Serializable {

	private static final long serialVersionUID = 1L;
	public String name;
	public String studentId;
	public String studentPic; // 学生头像路径
	public int state;
	public String reason;
	public String signTime;
	public String leaveTime;
	public String applyTime;
	public String applyId;// 用于请假确认
	public int isConfirm;// 用于请假确认 0待确认 1已确认
	/**
	 * Named values for isConfirm, matching the 0 and 1 codes noted beside that field.
	 */
	public static final int LEAVE_STS_WTCONFIRM = 0;
	public static final int LEAVE_STS_CONFIRMED = 1;

	/**
	 * Not read from JSON, so each parsed record starts unchecked; unlike the fields above it is
	 * private and reached only through isChecked and setChecked.
	 */
	private boolean isChecked = false; // 是否选中(用于签到前面的多选框)

	public String getName() {
		return name;
	}

	public String getStudentId() {
		return studentId;
	}

	/**
	 * This getter and setStudentAcatar read and write studentPic.
	 */
	public String getStudentAcatar() {
		return studentPic;
	}

	public int getState() {
		return state;
	}

	public String getReason() {
		return reason;
	}

	public String getSignTime() {
		return signTime;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setStudentId(String studentId) {
		this.studentId = studentId;
	}

	public void setStudentAcatar(String studentAcatar) {
		studentPic = studentAcatar;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public void setSignTime(String signTime) {
		this.signTime = signTime;
	}
	
	

	public String getLeaveTime() {
		return leaveTime;
	}

	public void setLeaveTime(String leaveTime) {
		this.leaveTime = leaveTime;
	}

	public String getApplyTime() {
		return applyTime;
	}

	public void setApplyTime(String applyTime) {
		this.applyTime = applyTime;
	}

	public String getApplyId() {
		return applyId;
	}

	public void setApplyId(String applyId) {
		this.applyId = applyId;
	}

	public int getIsConfirm() {
		return isConfirm;
	}

	public void setIsConfirm(int leaveState) {
		this.isConfirm = leaveState;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	/**
	 * The JSON key studentName goes to name, and studentPic goes through setStudentAcatar; the
	 * other keys match the field names. Missing strings become "" and missing ints 0, so a record
	 * without isConfirm reads as LEAVE_STS_WTCONFIRM.
	 */
	public static AttenDetailBean parseFromJson(JSONObject jsonObj) {
		AttenDetailBean clazz = new AttenDetailBean();
		clazz.setName(jsonObj.optString("studentName"));
		clazz.setReason(jsonObj.optString("reason"));
		clazz.setSignTime(jsonObj.optString("signTime"));
		clazz.setState(jsonObj.optInt("state"));
		clazz.setStudentAcatar(jsonObj.optString("studentPic"));
		clazz.setStudentId(jsonObj.optString("studentId"));

		// 用于请假确认列表
		clazz.setLeaveTime(jsonObj.optString("leaveTime"));
		clazz.setApplyTime(jsonObj.optString("applyTime"));
		clazz.setApplyId(jsonObj.optString("applyId"));
		clazz.setIsConfirm(jsonObj.optInt("isConfirm"));
		return clazz;
	}

	/**
	 * Overload for an array: returns a list in array order, empty when the array is null or has no
	 * entries.
	 */
	public static List<AttenDetailBean> parseFromJson(JSONArray jsonArray) {
		List<AttenDetailBean> clazzs = new ArrayList<AttenDetailBean>();
		if (jsonArray != null && jsonArray.length() > 0) {
			for (int i = 0; i < jsonArray.length(); i++) {
				AttenDetailBean clazz = AttenDetailBean
						.parseFromJson(jsonArray.optJSONObject(i));
				if (clazz != null)
					clazzs.add(clazz);
			}
		}
		return clazzs;
	}

}
