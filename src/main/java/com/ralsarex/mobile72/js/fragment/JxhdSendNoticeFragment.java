/*
 * Notice variant of JxhdSendMessageFragment that overrides only the message type and the layout.
 * Its three factories choose which argument bundle the base class gets: an empty one for a blank
 * form, argsRec for preset recipients, or argsEdit for reopening a message by id and times.
 */
package com.ralsarex.mobile72.js.fragment;

import android.os.Bundle;

import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.sz.R;

/**
 * 通知标签页：收件人和通知内容，以 smsMessageType 2（通知）发出。
 */
public class JxhdSendNoticeFragment extends JxhdSendMessageFragment {

	/**
	 * An empty Bundle is set rather than none, so getArguments() returns non-null even for a blank
	 * form.
	 */
	public static JxhdSendNoticeFragment newInstance() {
		JxhdSendNoticeFragment fragment = new JxhdSendNoticeFragment();
		fragment.setArguments(new Bundle());
		return fragment;
	}

	public static JxhdSendNoticeFragment newInstance(String userOrgIds, String userIds, String userNames) {
		JxhdSendNoticeFragment fragment = new JxhdSendNoticeFragment();
		fragment.setArguments(argsRec(userOrgIds, userIds, userNames));
		return fragment;
	}

	public static JxhdSendNoticeFragment newInstanceEdit(String id, String time, String showtime) {
		JxhdSendNoticeFragment fragment = new JxhdSendNoticeFragment();
		fragment.setArguments(argsEdit(id, time, showtime));
		return fragment;
	}

	@Override
	protected int getSmsMessageType() {
		return Consts.JxhdType.NOTICE;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_jxhd_send_notice;
	}
}
