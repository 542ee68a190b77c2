/*
 * Adds a subject line to the shared send page. It reads the stored subject selection once when the
 * view is built and keeps the checked ids and names as comma-joined strings. It returns them
 * through the getSubjectIds and getSubjectNames hooks, which sendMessage puts into the request.
 */
package com.ralsarex.mobile72.js.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.data.Subject;
import com.ralsarex.mobile72.js.data.http.JXEditBean;
import com.ralsarex.mobile72.sz.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 布置作业标签页：收件人、科目和作业内容，以 smsMessageType 14（作业）发出。
 * 科目为班级里选定的科目（偏好 "&lt;帐号&gt;_&lt;班级&gt;_JXHD" 的 homework_subject，进入发信息前由班级页写入），
 * 编辑时为原作业的科目。
 */
public class JxhdSendHomeworkFragment extends JxhdSendMessageFragment {

	private TextView tvSubject;
	private String subjectIds = "";
	private String subjectNames = "";

	/**
	 * Always sets an arguments bundle, because the base class reads getArguments without a null
	 * check.
	 */
	public static JxhdSendHomeworkFragment newInstance() {
		JxhdSendHomeworkFragment fragment = new JxhdSendHomeworkFragment();
		fragment.setArguments(new Bundle());
		return fragment;
	}

	/**
	 * Opens with the given members preselected, replacing any saved receivers.
	 */
	public static JxhdSendHomeworkFragment newInstance(String userOrgIds, String userIds, String userNames) {
		JxhdSendHomeworkFragment fragment = new JxhdSendHomeworkFragment();
		fragment.setArguments(argsRec(userOrgIds, userIds, userNames));
		return fragment;
	}

	/**
	 * Opens in edit mode; the base class fetches the original message and then calls fillEdit.
	 */
	public static JxhdSendHomeworkFragment newInstanceEdit(String id, String time, String showtime) {
		JxhdSendHomeworkFragment fragment = new JxhdSendHomeworkFragment();
		fragment.setArguments(argsEdit(id, time, showtime));
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// super builds the form and spUtil, which must exist before the subject preference is read
		// below.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		tvSubject = (TextView) view.findViewById(R.id.tvSubject);
		// With nothing stored, subjectIds and subjectNames stay "" and the label keeps its layout
		// text.
		List<Subject> subjects = spUtil.getObject("homework_subject", ArrayList.class);
		if (subjects != null) {
			List<String> ids = new ArrayList<String>();
			List<String> names = new ArrayList<String>();
			for (Subject subject : subjects) {
				// Only checked subjects count; for example id 3 checked and id 4 unchecked give
				// ids "3" and only the first subject's name.
				if (subject.isChecked()) {
					ids.add(String.valueOf(subject.getId()));
					names.add(subject.getName());
				}
			}
			showSubject(TextUtils.join(",", ids), TextUtils.join(",", names));
		}
		return view;
	}

	private void showSubject(String ids, String names) {
		subjectIds = ids;
		subjectNames = names;
		// An empty selection shows "无" but sends "".
		tvSubject.setText(TextUtils.isEmpty(names) ? "无" : names);
	}

	@Override
	protected int getSmsMessageType() {
		return Consts.JxhdType.HOMEWORK;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_jxhd_send_homework;
	}

	@Override
	protected String getSubjectIds() {
		return subjectIds;
	}

	@Override
	protected String getSubjectNames() {
		return subjectNames;
	}

	@Override
	protected void fillEdit(JXEditBean bean) {
		// Runs when the edit reply arrives, after onCreateView, so the original subjects replace
		// the stored selection.
		super.fillEdit(bean);
		showSubject(bean.hSubjectId, bean.hSubjectName);
	}
}
