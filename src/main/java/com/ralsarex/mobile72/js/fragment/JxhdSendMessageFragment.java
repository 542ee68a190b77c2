/*
 * Builds the form in onCreateView and loads receivers in a fixed order, each replacing the one
 * before when non-empty. The order is: the list saved for the current class, then members passed
 * in the arguments, then in edit mode the original message fetched from the server. The form's
 * Listener sends receiver choice to SelectSchoolContactActivity, whose result returns through
 * onActivityResult. Confirmed sends go to sendMessage, which posts the request with the subclass's
 * message type and subject hooks. On success the receivers are saved for next time, an edited
 * original is removed, and the activity finishes.
 */
package com.ralsarex.mobile72.js.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.activity.SelectReceiverActivity;
import com.ralsarex.mobile72.js.activity.SelectSchoolContactActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.app.BaseFragment;
import com.ralsarex.mobile72.js.data.Group;
import com.ralsarex.mobile72.js.data.http.JXEditBean;
import com.ralsarex.mobile72.js.http.RetListener;
import com.ralsarex.mobile72.js.utils.SharedPreferencesUtils;
import com.ralsarex.mobile72.js.utils.T;
import com.ralsarex.mobile72.js.utils.Utils;
import com.ralsarex.mobile72.js.widget.MyCommonDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 发作业、发通知两个标签页共用的部分（与 JxhdSendKejianFragment 同样的收件人、正文和发送流程）：
 * 收件人（SelectContacts，选自 SelectSchoolContactActivity，存于偏好 "&lt;帐号&gt;_&lt;班级&gt;_JXHD" 的
 * homework_receiver），限 255 字的正文，发送时先选定时时间、再确认（这些与办公短信共用 JxhdSendForm），经 sendMessage
 * 发出；编辑时先用 homeAndSchoolEditAgin 取回原消息。
 * <p>
 * 参数与 JxhdSendKejianFragment 的工厂相同：isRec（userOrgIds、userIds、userNames），isEdit（id、time、
 * showtime）。
 */
public abstract class JxhdSendMessageFragment extends BaseFragment {

	/**
	 * Used by both receiver pickers, so a result from either comes back to the same branch of
	 * onActivityResult.
	 */
	private static final int REQUEST_RECEIVER = 1;

	/**
	 * Per-subclass name used to tag this page's requests and to cancel them.
	 */
	protected final String TAG = getClass().getSimpleName();

	private JxhdSendForm form;
	private MyCommonDialog dialog;

	/**
	 * Per-class preference store set in onCreateView; subclasses may read it only after
	 * super.onCreateView.
	 */
	protected SharedPreferencesUtils spUtil;
	private boolean isEdit;
	private String editId = "";
	private String editTime = "";
	private String showtime = "";

	/** 消息类型 smsMessageType（Consts.JxhdType） */
	protected abstract int getSmsMessageType();

	protected abstract int getLayoutId();

	/** 发送时的科目 id（多个用英文逗号隔开）；不带科目的消息为 "" */
	protected String getSubjectIds() {
		return "";
	}

	/** 发送时的科目名称（多个用英文逗号隔开）；不带科目的消息为 "" */
	protected String getSubjectNames() {
		return "";
	}

	/** 编辑时用原消息填入内容 */
	protected void fillEdit(JXEditBean bean) {
		form.setContent(bean.content);
	}

	protected static Bundle argsRec(String userOrgIds, String userIds, String userNames) {
		Bundle args = new Bundle();
		args.putBoolean("isRec", true);
		args.putString("userOrgIds", userOrgIds);
		args.putString("userIds", userIds);
		args.putString("userNames", userNames);
		return args;
	}

	protected static Bundle argsEdit(String id, String time, String showtime) {
		Bundle args = new Bundle();
		args.putBoolean("isEdit", true);
		args.putString("id", id);
		args.putString("time", time);
		args.putString("showtime", showtime);
		return args;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutId(), null);
		form = new JxhdSendForm(context, view, new JxhdSendForm.Listener() {
			@Override
			public void chooseReceivers() {
				chooseSchoolContacts();
			}

			@Override
			public void send(HashMap<String, String> receivers, String content, String timing) {
				sendMessage(receivers, content, timing);
			}
		});

		// The class id comes from a per-account preference. With none stored it is 0, giving the
		// store "<account>_0_JXHD".
		SharedPreferencesUtils sp = new SharedPreferencesUtils(context, getAccountName() + "_JXHD");
		long classId = sp.getObject("classId", Long.class) == null ? 0 : sp.getObject("classId", Long.class);
		spUtil = new SharedPreferencesUtils(context, getAccountName() + "_" + classId + "_JXHD");
		// Unchecked cast; the stored object must be a list of Group.
		ArrayList<Group> saved = (ArrayList<Group>) spUtil.getObject("homework_receiver", ArrayList.class);
		if (saved != null) {
			setReceivers(saved);
		}

		// Passed-in members replace the saved receivers. With "0" as userOrgTypes, the clamping in
		// receiversToGroup gives every group type 0.
		if (getArguments().getBoolean("isRec", false)) {
			setReceivers(JxhdSendForm.receiversToGroup("", "", "", getArguments().getString("userIds"),
					getArguments().getString("userNames"), getArguments().getString("userOrgIds"), "0"));
		}
		isEdit = getArguments().getBoolean("isEdit", false);
		if (isEdit) {
			editId = getArguments().getString("id");
			editTime = getArguments().getString("time");
			showtime = getArguments().getString("showtime");
			// The reply arrives later, replaces the receivers once more and then calls fillEdit.
			getHomeAndSchoolEditAgin();
		}
		return view;
	}

	private void chooseSchoolContacts() {
		Intent intent = new Intent(getActivity(), SelectSchoolContactActivity.class);
		Bundle bundle = new Bundle();
		// The current receivers are passed so the picker starts from them; this may be null.
		bundle.putSerializable("chooseReceivers", form.getReceivers());
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_RECEIVER);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returned data replaces the form's receivers, from either picker.
		if (requestCode == REQUEST_RECEIVER && data != null) {
			form.showReceivers((ArrayList<Group>) data.getExtras().getSerializable(
					SelectSchoolContactActivity.RECEIVER_RESULT));
		}
	}

	/** 取回要编辑的原消息，填入收件人、正文和本页特有的内容 */
	private void getHomeAndSchoolEditAgin() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "homeAndSchoolEditAgin");
		params.put("id", editId);
		params.put("time", Utils.yyyyMMddHHmmssToyyyyMM(editTime));
		new RetListener(context) {
			@Override
			protected void onOk(JSONObject response) {
				JXEditBean bean = JXEditBean.parseFromJson(response);
				setReceivers(JxhdSendForm.receiversToGroup(bean));
				// Receivers first, then fillEdit, which subclasses extend for their own fields.
				fillEdit(bean);
			}

			@Override
			protected void onFail(JSONObject response) {
				T.showShort(context, response.optString("msg"));
			}
		}.post(TAG, Consts.SERVER_HOMEANDSCHOOLEDITAGIN, params, "正在获取信息", false);
	}

	/**
	 * 发送：先查收件人和正文，再选定时时间，再确认。
	 */
	public void send() {
		form.send("请填写消息内容");
	}

	/** 离开发信息界面：不再等本页的请求 */
	public void onBackPressed() {
		// Cancels whatever is still queued under TAG, including the edit lookup and the send.
		BaseApplication.getInstance().cancelPendingRequests(TAG);
	}

	private void sendMessage(HashMap<String, String> receivers, String messageContent, String timerString) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "sendMessage");
		params.put("smsMessageType", String.valueOf(getSmsMessageType()));
		// Receiver keys come from receiverParams. The fields this page does not use follow as
		// empty strings, with voicenum "0".
		params.putAll(receivers);
		params.put("subjectId", getSubjectIds());
		params.put("subjectName", getSubjectNames());
		params.put("messageContent", messageContent);
		params.put("picUrls", "");
		params.put("voiceUrl", "");
		params.put("voicenum", "0");
		params.put("timing", timerString);
		params.put("msgId", "");
		params.put("time", "");
		params.put("coursewareIds", "");
		params.put("variety", "");
		params.put("videoUrl", "");
		params.put("videoCover", "");
		new RetListener(context) {
			@Override
			public void onResponse(JSONObject response) {
				LogUtils.i(TAG + ":response=" + response);
				super.onResponse(response);
			}

			@Override
			protected void onOk(JSONObject response) {
				T.showShort(context, response.optString("msg"));
				// The edited message goes out as a new one. deleteEditedRecord then removes the
				// original only if it is still pending.
				if (isEdit) {
					JxhdSendForm.deleteEditedRecord(TAG, editId, editTime, showtime, getSmsMessageType());
				}
				// Saved in the current class's store, so the next send page opens with these
				// receivers.
				spUtil.setObject("homework_receiver", form.getReceivers());
				// RESULT_OK tells the calling screen that a message was sent.
				getActivity().setResult(FragmentActivity.RESULT_OK);
				getActivity().finish();
			}

			@Override
			protected void onFail(JSONObject response) {
				int ret = response.optInt("ret");
				if (ret == 2 || ret == 3) {
					// 收件人已变：清掉存下的收件人，重新选择
					dialog = new MyCommonDialog(context, "提示消息", response.optString("msg"), null, "确定");
					dialog.setOkListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (dialog.isShowing()) {
								dialog.dismiss();
							}
							// The cleared list is saved before the picker opens, so the old
							// receivers do not come back even if the user leaves the picker.
							spUtil.setObject("homework_receiver", new ArrayList<Group>());
							Intent receiverIntent = new Intent(context, SelectReceiverActivity.class);
							Bundle b = new Bundle();
							b.putInt(SelectReceiverActivity.RECEIVER_FROM, SelectReceiverActivity.FROM_JXHD);
							b.putSerializable(SelectReceiverActivity.RECEIVER_RESULT, new ArrayList<Group>());
							receiverIntent.putExtras(b);
							startActivityForResult(receiverIntent, REQUEST_RECEIVER);
						}
					});
					dialog.show();
				} else {
					T.showShort(context, response.optString("msg"));
				}
			}
		}.post(TAG, Consts.SERVER_sendMessage, params, "正在发送", false);
	}

	/** 显示收件人（没有收件人时显示不变） */
	private void setReceivers(ArrayList<Group> groups) {
		// Non-empty lists are shown; an empty list is only stored and leaves the display as it
		// was. groups must not be null.
		if (groups.size() > 0) {
			form.showReceivers(groups);
		} else {
			form.setReceivers(groups);
		}
	}
}
