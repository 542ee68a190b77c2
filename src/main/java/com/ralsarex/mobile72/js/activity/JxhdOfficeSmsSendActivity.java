/*
 * A compose screen whose form logic lives in JxhdSendForm; the activity supplies the two listener
 * callbacks and the network calls. onCreate picks the mode from the Intent extras. isEdit stores
 * id, time, type and showTime in fields and fetches the old message, isReply prefills one
 * receiver, and with neither flag the form starts empty. The edit fields are read again after a
 * successful send to decide whether the old record is deleted. Receivers picked in
 * SelectReceiverActivity come back through onActivityResult.
 */
package com.ralsarex.mobile72.js.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.data.Group;
import com.ralsarex.mobile72.js.data.http.JXEditBean;
import com.ralsarex.mobile72.js.fragment.JxhdSendForm;
import com.ralsarex.mobile72.js.http.RetListener;
import com.ralsarex.mobile72.js.utils.T;
import com.ralsarex.mobile72.js.utils.Utils;
import com.ralsarex.mobile72.sz.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 发办公短信：收件人选自办公短信的群（SelectReceiverActivity，getOfficeGroupInfo），正文限 255 字，
 * 选定时时间、确认后经 sendOfficeMessage 发出，成功时以 RESULT_OK 结束。
 * <p>
 * 再次编辑（actionStart 带 id、actionStartForEditAgain）先用 officeMessageEditAgin 取回原短信的收件人和正文；
 * 编辑的是自己发的、还未到时间的定时短信时，发出后把原短信删掉。回复（actionStartForReply）的收件人为原发件人。
 */
public class JxhdOfficeSmsSendActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = JxhdOfficeSmsSendActivity.class.getSimpleName();
	private static final int REQUEST_RECEIVER = 1;
	/** 编辑的短信类型：1 收到的，2 自己发的 */
	private static final int TYPE_SEND = 2;

	private JxhdSendForm form;

	/**
	 * Non-null only in edit mode; together with editType, it marks a send as replacing an earlier
	 * message.
	 */
	private String editId;
	private String editTime;
	private int editType;
	/**
	 * Passed unchanged to deleteEditedRecord; it is empty when the screen was started from the
	 * four-argument actionStart.
	 */
	private String showTime;

	/** 新写办公短信；结果以请求码 1 回到 context（须为 Activity） */
	public static void actionStart(Context context) {
		Intent intent = new Intent(context, JxhdOfficeSmsSendActivity.class);
		((Activity) context).startActivityForResult(intent, 1);
	}

	/**
	 * 再次编辑一条短信（无定时时间）。
	 *
	 * @param type "1" 收到的，"2" 自己发的
	 */
	public static void actionStart(Context context, String id, String recvTime, String type) {
		// type must parse as an int; a non-numeric string throws NumberFormatException before any
		// Intent is built.
		actionStartForEditAgain(context, id, recvTime, Integer.parseInt(type), "");
	}

	/**
	 * 再次编辑一条短信。
	 *
	 * @param type     1 收到的，2 自己发的
	 * @param showTime 定时发送的时间，非定时为空
	 */
	public static void actionStartForEditAgain(Context context, String id, String time, int type, String showTime) {
		Intent intent = new Intent(context, JxhdOfficeSmsSendActivity.class);
		intent.putExtra("isEdit", true);
		intent.putExtra("id", id);
		intent.putExtra("time", time);
		intent.putExtra("type", type);
		intent.putExtra("showTime", showTime);
		// Started with startActivity, so the RESULT_OK set after sending reaches no caller in this
		// mode.
		context.startActivity(intent);
	}

	/**
	 * 回复一条收到的短信：收件人为其发件人（手机号为其 id，groupId 为其所在的群）。
	 */
	public static void actionStartForReply(Context context, String phoneNumber, String userName, String groupId) {
		Intent intent = new Intent(context, JxhdOfficeSmsSendActivity.class);
		intent.putExtra("isReply", true);
		intent.putExtra("phoneNumber", phoneNumber);
		intent.putExtra("userName", userName);
		intent.putExtra("groupId", groupId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jxhd_officesms_send);
		setTitle("发办公短信");
		findViewById(R.id.back).setOnClickListener(this);
		Button btnRight = (Button) findViewById(R.id.set);
		btnRight.setText("发送");
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(this);
		form = new JxhdSendForm(context, getWindow().getDecorView(), new JxhdSendForm.Listener() {
			@Override
			public void chooseReceivers() {
				Intent intent = new Intent(context, SelectReceiverActivity.class);
				intent.putExtra(SelectReceiverActivity.RECEIVER_FROM, SelectReceiverActivity.FROM_OFFICE_SMS);
				// The current receivers are passed under RECEIVER_RESULT, the same key the
				// picker's result is read back from.
				intent.putExtra(SelectReceiverActivity.RECEIVER_RESULT, form.getReceivers());
				startActivityForResult(intent, REQUEST_RECEIVER);
			}

			@Override
			public void send(HashMap<String, String> receivers, String content, String timing) {
				sendOfficeMessage(receivers, content, timing);
			}
		});

		Intent intent = getIntent();
		if (intent.getBooleanExtra("isEdit", false)) {
			editId = intent.getStringExtra("id");
			editTime = intent.getStringExtra("time");
			// A missing type defaults to TYPE_SEND, so a successful send in edit mode would then
			// delete the original.
			editType = intent.getIntExtra("type", TYPE_SEND);
			showTime = intent.getStringExtra("showTime");
			getOfficeMessageEditAgin();
		} else if (intent.getBooleanExtra("isReply", false)) {
			String groupId = intent.getStringExtra("groupId");
			// A reply builds one receiver group from the sender's phone and name; a missing or
			// empty groupId becomes 0.
			form.showReceivers(JxhdSendForm.receiversToGroup("", "", "", intent.getStringExtra("phoneNumber"),
					intent.getStringExtra("userName"), TextUtils.isEmpty(groupId) ? "0" : groupId, "1"));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result with data replaces the shown receivers; a cancelled picker leaves them
		// as they were.
		if (requestCode == REQUEST_RECEIVER && resultCode == RESULT_OK && data != null) {
			form.showReceivers((ArrayList<Group>) data.getSerializableExtra(SelectReceiverActivity.RECEIVER_RESULT));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.set:
			// Hands control to JxhdSendForm, with the prompt used for empty content; sending
			// continues only through the listener's send callback.
			form.send("请填写短信内容");
			break;
		default:
			break;
		}
	}

	/** 取回要编辑的短信，填入收件人和正文 */
	private void getOfficeMessageEditAgin() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "officeMessageEditAgin");
		params.put("id", editId);
		params.put("type", String.valueOf(editType));
		// editTime is sent after conversion by Utils.yyyyMMddHHmmssToyyyyMM, not as received.
		params.put("time", Utils.yyyyMMddHHmmssToyyyyMM(editTime));
		new RetListener(context) {
			@Override
			protected void onOk(JSONObject response) {
				// Receivers and content are filled in only on success; otherwise the form stays as
				// it was.
				JXEditBean bean = JXEditBean.parseFromJson(response);
				form.showReceivers(JxhdSendForm.receiversToGroup(bean));
				form.setContent(bean.content);
			}
		}.post(TAG, Consts.SERVER_OFFICEMESSAGEEDITAGIN, params, "正在获取信息", false);
	}

	/** 查过收件人和正文、选过定时时间并确认后发出 */
	private void sendOfficeMessage(HashMap<String, String> receivers, String messageContent, String timerString) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "sendOfficeMessage");
		params.put("smsMessageType", String.valueOf(Consts.JxhdType.OFFICESMS));
		// Receiver entries are merged after the fixed commandtype and smsMessageType keys, so a
		// receiver key with the same name would replace one of them. messageContent and timing are
		// put afterwards and win over any receiver keys.
		params.putAll(receivers);
		params.put("messageContent", messageContent);
		params.put("timing", timerString);
		new RetListener(context) {
			@Override
			public void onResponse(JSONObject response) {
				// Logs the raw response, then hands it to RetListener's normal handling, which
				// leads to onOk on success.
				LogUtils.i(TAG + ":response=" + response);
				super.onResponse(response);
			}

			@Override
			protected void onOk(JSONObject response) {
				T.showShort(context, response.optString("msg"));
				// Deletion needs both edit mode and a self-sent original; editing a received
				// message, composing a reply or composing a new message deletes nothing.
				if (editId != null && editType == TYPE_SEND) {
					// 编辑的是自己发的、还未到时间的定时短信：发出新的后从发件箱删掉原短信
					JxhdSendForm.deleteEditedRecord(TAG, editId, editTime, showTime, Consts.JxhdType.OFFICESMS);
				}
				// RESULT_OK reaches a caller only when the screen was started for a result, as the
				// one-argument actionStart does.
				setResult(RESULT_OK);
				finish();
			}
		}.post(TAG, Consts.SERVER_sendOfficeMessage, params, "正在发送", false);
	}
}
