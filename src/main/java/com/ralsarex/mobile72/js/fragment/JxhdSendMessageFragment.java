package com.ralsarex.mobile72.js.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.ralsarex.mobile72.js.activity.SelectReceiverActivity;
import com.ralsarex.mobile72.js.activity.SelectSchoolContactActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.app.BaseFragment;
import com.ralsarex.mobile72.js.data.Group;
import com.ralsarex.mobile72.js.data.Person;
import com.ralsarex.mobile72.js.data.http.JXEditBean;
import com.ralsarex.mobile72.js.http.WDJsonObjectRequest;
import com.ralsarex.mobile72.js.utils.DateUtils;
import com.ralsarex.mobile72.js.utils.ProgressDialogUtils;
import com.ralsarex.mobile72.js.utils.SharedPreferencesUtils;
import com.ralsarex.mobile72.js.utils.StatusUtils;
import com.ralsarex.mobile72.js.utils.T;
import com.ralsarex.mobile72.js.utils.Utils;
import com.ralsarex.mobile72.js.widget.MyCommonDialog;
import com.ralsarex.mobile72.js.widget.SelectContacts;
import com.ralsarex.mobile72.sz.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 发作业、发通知两个标签页共用的部分（与 JxhdSendKejianFragment 同样的收件人、正文和发送流程）：
 * 收件人（SelectContacts，选自 SelectSchoolContactActivity，存于偏好 "&lt;帐号&gt;_&lt;班级&gt;_JXHD" 的
 * homework_receiver），限 255 字的正文，发送时先选定时时间、再确认，经 sendMessage 发出；编辑时先用
 * homeAndSchoolEditAgin 取回原消息。
 * <p>
 * 参数与 JxhdSendKejianFragment 的工厂相同：isRec（userOrgIds、userIds、userNames），isEdit（id、time、
 * showtime）。
 */
public abstract class JxhdSendMessageFragment extends BaseFragment implements View.OnClickListener {

	private static final int REQUEST_RECEIVER = 1;
	private static final int MAX_LENGTH = 255;

	protected final String TAG = getClass().getSimpleName();

	private RelativeLayout layout_receiver;
	private TextView receiverText;
	private TextView tvInputTotal;
	private EditText contentText;
	private SelectContacts selectContacts;
	private MyCommonDialog dialog;

	protected SharedPreferencesUtils spUtil;
	private ArrayList<Group> chooseReceivers;
	private String timerString = "";
	private HashMap<String, String> sendReceivers;
	private String messageContent;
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
		contentText.setText(bean.content);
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
		layout_receiver = (RelativeLayout) view.findViewById(R.id.layout_receiver);
		layout_receiver.setOnClickListener(this);
		receiverText = (TextView) view.findViewById(R.id.receiver);
		tvInputTotal = (TextView) view.findViewById(R.id.tvInputTotal);
		contentText = (EditText) view.findViewById(R.id.edit_input);
		selectContacts = (SelectContacts) view.findViewById(R.id.selectContacts);

		SharedPreferencesUtils sp = new SharedPreferencesUtils(context, getAccountName() + "_JXHD");
		long classId = sp.getObject("classId", Long.class) == null ? 0 : sp.getObject("classId", Long.class);
		spUtil = new SharedPreferencesUtils(context, getAccountName() + "_" + classId + "_JXHD");
		chooseReceivers = (ArrayList<Group>) spUtil.getObject("homework_receiver", ArrayList.class);

		selectContacts.setOnAddListener(new SelectContacts.OnAddListener() {
			@Override
			public void add() {
				chooseSchoolContacts();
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
		if (chooseReceivers != null && chooseReceivers.size() > 0) {
			showReceivers();
		}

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
					tvInputTotal.setText(String.format(getResources().getString(R.string.total_word),
							MAX_LENGTH - s.length()));
				}
			}
		});
		tvInputTotal.setText(String.format(getResources().getString(R.string.total_word), MAX_LENGTH));

		if (getArguments().getBoolean("isRec", false)) {
			setReceivers(receiversToGroup("", "", "", getArguments().getString("userIds"),
					getArguments().getString("userNames"), getArguments().getString("userOrgIds"), "0"));
		}
		isEdit = getArguments().getBoolean("isEdit", false);
		if (isEdit) {
			editId = getArguments().getString("id");
			editTime = getArguments().getString("time");
			showtime = getArguments().getString("showtime");
			getHomeAndSchoolEditAgin();
		}
		return view;
	}

	private void chooseSchoolContacts() {
		Intent intent = new Intent(getActivity(), SelectSchoolContactActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("chooseReceivers", chooseReceivers);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_RECEIVER);
	}

	private void showReceivers() {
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
	public void onClick(View v) {
		if (v.getId() == R.id.layout_receiver) {
			chooseSchoolContacts();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_RECEIVER && data != null) {
			chooseReceivers = (ArrayList<Group>) data.getExtras().getSerializable(
					SelectSchoolContactActivity.RECEIVER_RESULT);
			showReceivers();
		}
	}

	/** 取回要编辑的原消息，填入收件人、正文和本页特有的内容 */
	private void getHomeAndSchoolEditAgin() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "homeAndSchoolEditAgin");
		params.put("id", editId);
		params.put("time", Utils.yyyyMMddHHmmssToyyyyMM(editTime));
		ProgressDialogUtils.showProgressDialog("正在获取信息", context, false);
		WDJsonObjectRequest request = new WDJsonObjectRequest(Consts.SERVER_HOMEANDSCHOOLEDITAGIN,
				Request.Method.POST, params, true, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						ProgressDialogUtils.dismissProgressBar();
						if (response.optInt("ret") == 0) {
							JXEditBean bean = JXEditBean.parseFromJson(response);
							setReceivers(receiversToGroup(bean.orgIds, bean.orgNames, bean.orgTypes, bean.userIds,
									bean.userNames, bean.userOrgIds, bean.userOrgTypes));
							fillEdit(bean);
						} else {
							T.showShort(context, response.optString("msg"));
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

	/**
	 * 发送：先查收件人和正文，再选定时时间（结果到 handle），再确认。
	 */
	public void send() {
		Utils.hideKeyBoard(context, contentText);
		sendReceivers = receiverParams(chooseReceivers);
		messageContent = contentText.getText().toString();
		if (TextUtils.isEmpty(sendReceivers.get("orgIds")) && TextUtils.isEmpty(sendReceivers.get("userIds"))) {
			T.showShort(context, "请选择接收人");
		} else if (TextUtils.isEmpty(messageContent.trim())) {
			T.showShort(context, "请填写消息内容");
		} else {
			new Common().showDatePickerDialog(context, handle);
		}
	}

	/** 离开发信息界面：不再等本页的请求 */
	public void onBackPressed() {
		BaseApplication.getInstance().cancelPendingRequests(TAG);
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
				sendMessage();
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

	private void sendMessage() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "sendMessage");
		params.put("smsMessageType", String.valueOf(getSmsMessageType()));
		params.putAll(sendReceivers);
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
		ProgressDialogUtils.showProgressDialog("正在发送", context, false);
		WDJsonObjectRequest request = new WDJsonObjectRequest(Consts.SERVER_sendMessage, Request.Method.POST,
				params, true, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						ProgressDialogUtils.dismissProgressBar();
						LogUtils.i(TAG + ":response=" + response);
						int ret = response.optInt("ret");
						if (ret == 0) {
							T.showShort(context, response.optString("msg"));
							if (isEdit) {
								deleteEditedRecord();
							}
							spUtil.setObject("homework_receiver", chooseReceivers);
							getActivity().setResult(FragmentActivity.RESULT_OK);
							getActivity().finish();
						} else if (ret == 2 || ret == 3) {
							// 收件人已变：清掉存下的收件人，重新选择
							dialog = new MyCommonDialog(context, "提示消息", response.optString("msg"), null, "确定");
							dialog.setOkListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (dialog.isShowing()) {
										dialog.dismiss();
									}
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
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ProgressDialogUtils.dismissProgressBar();
						StatusUtils.handleError(error, context);
					}
				});
		BaseApplication.getInstance().addToRequestQueue(request, TAG);
	}

	/**
	 * 编辑后重发：原消息还是未到时间的定时消息时，把它从发件箱删掉。
	 */
	private void deleteEditedRecord() {
		if (Utils.compare_date2(showtime)) {
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "deleteMessage");
		params.put("type", "0");
		params.put("id", editId);
		params.put("smsMessageType", String.valueOf(getSmsMessageType()));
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

	/** 显示收件人 */
	private void setReceivers(ArrayList<Group> groups) {
		chooseReceivers = groups;
		if (chooseReceivers.size() > 0) {
			showReceivers();
		}
	}

	/**
	 * 收件人拆成逗号分隔的请求参数：整组选中的组进 orgIds / orgNames / orgTypes，未整组选中的组里选中的成员
	 * 进 userIds / userNames / userOrgIds / userOrgTypes。办公短信（JxhdOfficeSmsSendActivity）同样用。
	 */
	public static HashMap<String, String> receiverParams(List<Group> groups) {
		List<String> orgIdList = new ArrayList<String>();
		List<String> orgNameList = new ArrayList<String>();
		List<String> orgTypeList = new ArrayList<String>();
		List<String> userIdList = new ArrayList<String>();
		List<String> userNameList = new ArrayList<String>();
		List<String> userOrgIdList = new ArrayList<String>();
		List<String> userOrgTypeList = new ArrayList<String>();
		if (groups != null) {
			for (Group group : groups) {
				if (group.isChecked()) {
					orgIdList.add(String.valueOf(group.getId()));
					orgNameList.add(group.getName());
					orgTypeList.add(String.valueOf(group.getType()));
				} else if (group.getPersons() != null) {
					for (Person p : group.getPersons()) {
						if (p.isChecked()) {
							userIdList.add(String.valueOf(p.getId()));
							userNameList.add(p.getName());
							userOrgIdList.add(String.valueOf(group.getId()));
							userOrgTypeList.add(String.valueOf(group.getType()));
						}
					}
				}
			}
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("orgIds", TextUtils.join(",", orgIdList));
		params.put("orgNames", TextUtils.join(",", orgNameList));
		params.put("orgTypes", TextUtils.join(",", orgTypeList));
		params.put("userIds", TextUtils.join(",", userIdList));
		params.put("userNames", TextUtils.join(",", userNameList));
		params.put("userOrgIds", TextUtils.join(",", userOrgIdList));
		params.put("userOrgTypes", TextUtils.join(",", userOrgTypeList));
		return params;
	}

	/**
	 * 逗号分隔的收件人串组合成 Group（同 JxhdSendKejianFragment）：orgIds 各为整组选中的组，userIds 各为
	 * userOrgIds 所指组里选中的成员；userOrgTypes 只给一个时所有成员用它。办公短信同样用。
	 */
	public static ArrayList<Group> receiversToGroup(String orgIds, String orgNames, String orgTypes, String userIds,
			String userNames, String userOrgIds, String userOrgTypes) {
		LinkedHashMap<String, Group> hashGroup = new LinkedHashMap<String, Group>();
		if (!TextUtils.isEmpty(orgIds) && !TextUtils.isEmpty(orgNames) && !TextUtils.isEmpty(orgTypes)) {
			String[] ids = orgIds.split(",");
			String[] names = orgNames.split(",");
			String[] types = orgTypes.split(",");
			for (int i = 0; i < ids.length; i++) {
				if (!hashGroup.containsKey(ids[i])) {
					Group group = new Group();
					group.setId(Long.parseLong(ids[i]));
					group.setChecked(true);
					group.setName(names[i]);
					group.setType(Integer.parseInt(types[i]));
					hashGroup.put(ids[i], group);
				}
			}
		}
		if (!TextUtils.isEmpty(userIds) && !TextUtils.isEmpty(userNames) && !TextUtils.isEmpty(userOrgIds)
				&& !TextUtils.isEmpty(userOrgTypes)) {
			String[] ids = userIds.split(",");
			String[] names = userNames.split(",");
			String[] orgIdArray = userOrgIds.split(",");
			String[] orgTypeArray = userOrgTypes.split(",");
			for (int i = 0; i < ids.length; i++) {
				String orgType = orgTypeArray[Math.min(i, orgTypeArray.length - 1)];
				Group group = hashGroup.get(orgIdArray[i]);
				if (group == null) {
					group = new Group();
					group.setId(Long.parseLong(orgIdArray[i]));
					group.setChecked(false);
					group.setType(Integer.parseInt(orgType));
					hashGroup.put(orgIdArray[i], group);
				}
				if (group.getPersons() == null) {
					group.setPersons(new ArrayList<Person>());
				}
				Person person = new Person();
				person.setId(Long.parseLong(ids[i]));
				person.setName(names[i]);
				person.setGroupId(group.getId());
				person.setChecked(true);
				group.getPersons().add(person);
			}
		}
		return new ArrayList<Group>(hashGroup.values());
	}
}
