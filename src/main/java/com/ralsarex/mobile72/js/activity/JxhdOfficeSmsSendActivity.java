package com.ralsarex.mobile72.js.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.Common;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.Group;
import com.ralsarex.mobile72.js.data.http.JXEditBean;
import com.ralsarex.mobile72.js.fragment.JxhdSendMessageFragment;
import com.ralsarex.mobile72.js.http.WDJsonObjectRequest;
import com.ralsarex.mobile72.js.utils.DateUtils;
import com.ralsarex.mobile72.js.utils.ProgressDialogUtils;
import com.ralsarex.mobile72.js.utils.StatusUtils;
import com.ralsarex.mobile72.js.utils.T;
import com.ralsarex.mobile72.js.utils.Utils;
import com.ralsarex.mobile72.js.widget.MyCommonDialog;
import com.ralsarex.mobile72.js.widget.SelectContacts;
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
	private static final int MAX_LENGTH = 255;
	/** 编辑的短信类型：1 收到的，2 自己发的 */
	private static final int TYPE_SEND = 2;

	private RelativeLayout layout_receiver;
	private TextView receiverText;
	private TextView tvInputTotal;
	private EditText contentText;
	private SelectContacts selectContacts;
	private MyCommonDialog dialog;

	private ArrayList<Group> chooseReceivers;
	private HashMap<String, String> sendReceivers;
	private String messageContent;
	private String timerString = "";
	private String editId;
	private String editTime;
	private int editType;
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
		layout_receiver = (RelativeLayout) findViewById(R.id.layout_receiver);
		layout_receiver.setOnClickListener(this);
		receiverText = (TextView) findViewById(R.id.receiver);
		tvInputTotal = (TextView) findViewById(R.id.tvInputTotal);
		contentText = (EditText) findViewById(R.id.edit_input);
		selectContacts = (SelectContacts) findViewById(R.id.selectContacts);
		selectContacts.setOnAddListener(new SelectContacts.OnAddListener() {
			@Override
			public void add() {
				chooseReceivers();
			}
		});
		selectContacts.setOnDelListener(new SelectContacts.OnDelListener() {
			@Override
			public void delete() {
				if (selectContacts.getContactCount() == 0) {
					layout_receiver.setVisibility(View.VISIBLE);
					selectContacts.setVisibility(View.GONE);
				}
				chooseReceivers = selectContacts.getGroups();
			}
		});
		contentText.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				temp = s;
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				int editStart = contentText.getSelectionStart();
				int editEnd = contentText.getSelectionEnd();
				if (temp.length() > MAX_LENGTH) {
					Toast.makeText(context, R.string.input_limit, Toast.LENGTH_SHORT).show();
					s.delete(editStart - 1, editEnd);
					contentText.setText(s);
					contentText.setSelection(editStart - 1);
				} else {
					tvInputTotal.setText(String.format(getString(R.string.total_word), MAX_LENGTH - s.length()));
				}
			}
		});
		tvInputTotal.setText(String.format(getString(R.string.total_word), MAX_LENGTH));

		Intent intent = getIntent();
		if (intent.getBooleanExtra("isEdit", false)) {
			editId = intent.getStringExtra("id");
			editTime = intent.getStringExtra("time");
			editType = intent.getIntExtra("type", TYPE_SEND);
			showTime = intent.getStringExtra("showTime");
			getOfficeMessageEditAgin();
		} else if (intent.getBooleanExtra("isReply", false)) {
			String groupId = intent.getStringExtra("groupId");
			setReceivers(JxhdSendMessageFragment.receiversToGroup("", "", "", intent.getStringExtra("phoneNumber"),
					intent.getStringExtra("userName"), TextUtils.isEmpty(groupId) ? "0" : groupId, "1"));
		}
	}

	private void chooseReceivers() {
		Intent intent = new Intent(context, SelectReceiverActivity.class);
		intent.putExtra(SelectReceiverActivity.RECEIVER_FROM, SelectReceiverActivity.FROM_OFFICE_SMS);
		intent.putExtra(SelectReceiverActivity.RECEIVER_RESULT, chooseReceivers);
		startActivityForResult(intent, REQUEST_RECEIVER);
	}

	private void setReceivers(ArrayList<Group> groups) {
		chooseReceivers = groups;
		receiverText.setText("");
		layout_receiver.setVisibility(View.GONE);
		selectContacts.setVisibility(View.VISIBLE);
		selectContacts.setChildren(chooseReceivers);
		if (selectContacts.getContactCount() == 0) {
			layout_receiver.setVisibility(View.VISIBLE);
			selectContacts.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_RECEIVER && resultCode == RESULT_OK && data != null) {
			setReceivers((ArrayList<Group>) data.getSerializableExtra(SelectReceiverActivity.RECEIVER_RESULT));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.layout_receiver:
			chooseReceivers();
			break;
		case R.id.set:
			send();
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
		params.put("time", Utils.yyyyMMddHHmmssToyyyyMM(editTime));
		ProgressDialogUtils.showProgressDialog("正在获取信息", context, false);
		WDJsonObjectRequest request = new WDJsonObjectRequest(Consts.SERVER_OFFICEMESSAGEEDITAGIN,
				Request.Method.POST, params, true, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						ProgressDialogUtils.dismissProgressBar();
						if (response.optInt("ret") == 0) {
							JXEditBean bean = JXEditBean.parseFromJson(response);
							setReceivers(JxhdSendMessageFragment.receiversToGroup(bean.orgIds, bean.orgNames,
									bean.orgTypes, bean.userIds, bean.userNames, bean.userOrgIds, bean.userOrgTypes));
							contentText.setText(bean.content);
						} else {
							StatusUtils.handleStatus(response, context);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ProgressDialogUtils.dismissProgressBar();
						StatusUtils.handleError(error, context);
					}
				});
		BaseApplication.getInstance().addToRequestQueue(request, TAG);
	}

	/** 查收件人和正文，再选定时时间（结果到 handle） */
	private void send() {
		Utils.hideKeyBoard(context, contentText);
		sendReceivers = JxhdSendMessageFragment.receiverParams(chooseReceivers);
		messageContent = contentText.getText().toString();
		if (TextUtils.isEmpty(sendReceivers.get("orgIds")) && TextUtils.isEmpty(sendReceivers.get("userIds"))) {
			T.showShort(context, "请选择接收人");
		} else if (TextUtils.isEmpty(messageContent.trim())) {
			T.showShort(context, "请填写短信内容");
		} else {
			new Common().showDatePickerDialog(context, handle);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what != 1) {
				return;
			}
			// 定时时间早于现在不能发；等于现在即立即发送（timing 为空）
			timerString = (String) msg.obj;
			try {
				int compare = DateUtils.dateTimeCompare(timerString, DateUtils.getCurDateTime());
				if (compare == 1) {
					Toast.makeText(context, "发送时间不能小于当前时间，请重新选择", Toast.LENGTH_SHORT).show();
					return;
				} else if (compare == 0) {
					timerString = "";
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				timerString = "";
			}
			confirmSend();
		}
	};

	private void confirmSend() {
		dialog = new MyCommonDialog(context, "提示消息", "是否确认发送？", "取消", "确定");
		dialog.setOkListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				sendOfficeMessage();
			}
		});
		dialog.setCancelListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
		dialog.show();
	}

	private void sendOfficeMessage() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "sendOfficeMessage");
		params.put("smsMessageType", String.valueOf(Consts.JxhdType.OFFICESMS));
		params.putAll(sendReceivers);
		params.put("messageContent", messageContent);
		params.put("timing", timerString);
		ProgressDialogUtils.showProgressDialog("正在发送", context, false);
		WDJsonObjectRequest request = new WDJsonObjectRequest(Consts.SERVER_sendOfficeMessage, Request.Method.POST,
				params, true, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						ProgressDialogUtils.dismissProgressBar();
						LogUtils.i(TAG + ":response=" + response);
						if (response.optInt("ret") == 0) {
							T.showShort(context, response.optString("msg"));
							if (editId != null && editType == TYPE_SEND) {
								deleteEditedRecord();
							}
							setResult(RESULT_OK);
							finish();
						} else {
							StatusUtils.handleStatus(response, context);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ProgressDialogUtils.dismissProgressBar();
						StatusUtils.handleError(error, context);
					}
				});
		BaseApplication.getInstance().addToRequestQueue(request, TAG);
	}

	/** 编辑的是自己发的、还未到时间的定时短信：发出新的后从发件箱删掉原短信 */
	private void deleteEditedRecord() {
		if (Utils.compare_date2(showTime)) {
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "deleteMessage");
		params.put("type", "0");
		params.put("id", editId);
		params.put("smsMessageType", String.valueOf(Consts.JxhdType.OFFICESMS));
		params.put("time", Utils.yyyyMMddHHmmssToyyyyMM(editTime));
		WDJsonObjectRequest request = new WDJsonObjectRequest(Consts.SERVER_DELETEMESSAGE, Request.Method.POST,
				params, true, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						LogUtils.d(TAG + " deleteEditedRecord ret=" + response.optInt("ret"));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtils.d(TAG + " deleteEditedRecord failed: " + error.getMessage());
					}
				});
		BaseApplication.getInstance().addToRequestQueue(request, TAG);
	}
}
