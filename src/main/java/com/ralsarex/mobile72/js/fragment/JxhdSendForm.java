/*
 * Keeps the receiver display, the length-limited content box and the send sequence for the screens
 * that send messages, and reports out only through Listener. Receivers live as a Group list. send
 * turns them into request parameters with receiverParams and validates them. It then opens the
 * date picker, whose result arrives in handle. Next, confirmSend's dialog hands receivers, content
 * and timing to Listener.send. The static helpers convert both ways between Group lists and
 * comma-separated parameter strings. deleteEditedRecord removes a superseded scheduled message on
 * the server.
 */
package com.ralsarex.mobile72.js.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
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
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.Group;
import com.ralsarex.mobile72.js.data.Person;
import com.ralsarex.mobile72.js.data.http.JXEditBean;
import com.ralsarex.mobile72.js.http.WDJsonObjectRequest;
import com.ralsarex.mobile72.js.utils.DateUtils;
import com.ralsarex.mobile72.js.utils.T;
import com.ralsarex.mobile72.js.utils.Utils;
import com.ralsarex.mobile72.js.widget.MyCommonDialog;
import com.ralsarex.mobile72.js.widget.SelectContacts;
import com.ralsarex.mobile72.sz.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 发作业、发通知标签页（JxhdSendMessageFragment）和办公短信（JxhdOfficeSmsSendActivity）共用的收件人、正文和
 * 发送流程：收件人显示在 SelectContacts 里（点添加或空的收件人栏时由 Listener.chooseReceivers 去选），正文限
 * 255 字；send 先查收件人和正文，再选定时时间、确认，然后交给 Listener.send。
 */
public class JxhdSendForm {

	/**
	 * Implemented by the hosting screen; the form itself never issues a send request.
	 */
	public interface Listener {
		/** 去选收件人 */
		void chooseReceivers();

		/**
		 * 确认发送
		 *
		 * @param receivers 收件人参数（receiverParams）
		 * @param timing    定时发送的时间，立即发送为 ""
		 */
		void send(HashMap<String, String> receivers, String content, String timing);
	}

	/**
	 * Character limit for the content, also the counter's starting value.
	 */
	private static final int MAX_LENGTH = 255;

	private final Context context;
	private final Listener listener;
	private final RelativeLayout layout_receiver;
	private final TextView receiverText;
	private final TextView tvInputTotal;
	private final EditText contentText;
	private final SelectContacts selectContacts;
	/**
	 * A new dialog is created on each confirmation, and its listeners act on this field.
	 */
	private MyCommonDialog dialog;

	/**
	 * Null until set. Updated by setReceivers and showReceivers, and re-read from the widget after
	 * a contact is deleted.
	 */
	private ArrayList<Group> chooseReceivers;
	/**
	 * Snapshots taken in send and passed unchanged to Listener.send when the dialog is confirmed.
	 */
	private HashMap<String, String> sendReceivers;
	private String messageContent;
	/**
	 * Set in handle from the picked time; '' means send immediately.
	 */
	private String timerString = "";

	/**
	 * @param root 含 layout_receiver、receiver、selectContacts、edit_input、tvInputTotal 的界面
	 */
	public JxhdSendForm(Context context, View root, final Listener listener) {
		this.context = context;
		this.listener = listener;
		layout_receiver = (RelativeLayout) root.findViewById(R.id.layout_receiver);
		layout_receiver.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The empty receiver bar and the widget's add button both only ask the host to
				// choose receivers.
				listener.chooseReceivers();
			}
		});
		receiverText = (TextView) root.findViewById(R.id.receiver);
		tvInputTotal = (TextView) root.findViewById(R.id.tvInputTotal);
		contentText = (EditText) root.findViewById(R.id.edit_input);
		selectContacts = (SelectContacts) root.findViewById(R.id.selectContacts);
		selectContacts.setOnAddListener(new SelectContacts.OnAddListener() {
			@Override
			public void add() {
				listener.chooseReceivers();
			}
		});
		selectContacts.setOnDelListener(new SelectContacts.OnDelListener() {
			@Override
			public void delete() {
				// Deleting the last contact swaps back to the empty bar. The kept list is then
				// re-read from the widget, so later sends use only what remains.
				if (selectContacts.getContactCount() == 0) {
					layout_receiver.setVisibility(View.VISIBLE);
					selectContacts.setVisibility(View.GONE);
				}
				chooseReceivers = selectContacts.getGroups();
			}
		});
		contentText.addTextChangedListener(new TextWatcher() {
			// Holds the text as passed in before the edit, for the length check in
			// afterTextChanged.
			private CharSequence temp;

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				temp = s;
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				int editStart = contentText.getSelectionStart();
				int editEnd = contentText.getSelectionEnd();
				// Over the limit, the character just before the cursor is removed, the text is set
				// again and the cursor is placed where that character was.
				if (temp.length() > MAX_LENGTH) {
					Toast.makeText(context, R.string.input_limit, Toast.LENGTH_SHORT).show();
					s.delete(editStart - 1, editEnd);
					contentText.setText(s);
					contentText.setSelection(editStart - 1);
				} else {
					// Otherwise the counter shows the characters left; for example 200 characters
					// show 55.
					tvInputTotal.setText(String.format(context.getString(R.string.total_word), MAX_LENGTH - s.length()));
				}
			}
		});
		// Starting counter for empty content, the full MAX_LENGTH.
		tvInputTotal.setText(String.format(context.getString(R.string.total_word), MAX_LENGTH));
	}

	/**
	 * May be null until receivers have been set.
	 */
	public ArrayList<Group> getReceivers() {
		return chooseReceivers;
	}

	/** 记下收件人，不改显示 */
	public void setReceivers(ArrayList<Group> groups) {
		chooseReceivers = groups;
	}

	/** 记下并显示收件人；没有收件人时显示空的收件人栏 */
	public void showReceivers(ArrayList<Group> groups) {
		// The plain receiver text is cleared and the widget shown. The code falls back to the
		// empty bar if the widget then counts zero contacts.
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

	public void setContent(String content) {
		contentText.setText(content);
	}

	/**
	 * 发送：先查收件人和正文（没填正文时提示 noContent），再选定时时间（结果到 handle），再确认。
	 */
	public void send(String noContent) {
		// Hides the keyboard before any toast or picker appears.
		Utils.hideKeyBoard(context, contentText);
		// receiverParams accepts null, so missing receivers give empty orgIds and userIds and hit
		// the first check.
		sendReceivers = receiverParams(chooseReceivers);
		messageContent = contentText.getText().toString();
		if (TextUtils.isEmpty(sendReceivers.get("orgIds")) && TextUtils.isEmpty(sendReceivers.get("userIds"))) {
			T.showShort(context, "请选择接收人");
		} else if (TextUtils.isEmpty(messageContent.trim())) {
			T.showShort(context, noContent);
		} else {
			// send returns here; the flow continues in handle once a time is picked.
			new Common().showDatePickerDialog(context, handle);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only message 1 carries a picked time string in obj; anything else is ignored.
			if (msg.what != 1) {
				return;
			}
			// 定时时间早于现在不能发；等于现在即立即发送（timing 为空）
			timerString = (String) msg.obj;
			try {
				// Any result other than 1 or 0 keeps the picked time as a scheduled send. A
				// parsing failure falls back to sending immediately.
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
			// Reached after the exception fallback as well, so a bad time string still leads to
			// the confirmation dialog.
			confirmSend();
		}
	};

	/**
	 * Cancel only closes the dialog; the snapshots stay, and send can be pressed again.
	 */
	private void confirmSend() {
		dialog = new MyCommonDialog(context, "提示消息", "是否确认发送？", "取消", "确定");
		dialog.setOkListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				// Uses the values captured by send and the timing set in handle.
				listener.send(sendReceivers, messageContent, timerString);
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

	/**
	 * 编辑后重发：原消息（id、time）还是未到时间（showTime）的定时消息时，把它从发件箱删掉。
	 */
	public static void deleteEditedRecord(final String tag, String id, String time, String showTime,
			int smsMessageType) {
		// When compare_date2 returns true, no request is made. Otherwise the delete is sent once,
		// and its outcome is only logged, never shown or retried.
		if (Utils.compare_date2(showTime)) {
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "deleteMessage");
		params.put("type", "0");
		params.put("id", id);
		params.put("smsMessageType", String.valueOf(smsMessageType));
		// Uses the same conversion of the original time as the edit lookup in
		// JxhdSendMessageFragment.
		params.put("time", Utils.yyyyMMddHHmmssToyyyyMM(time));
		WDJsonObjectRequest request = new WDJsonObjectRequest(Consts.SERVER_DELETEMESSAGE, Request.Method.POST,
				params, true, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						LogUtils.d(tag + " deleteEditedRecord ret=" + response.optInt("ret"));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtils.d(tag + " deleteEditedRecord failed: " + error.getMessage());
					}
				});
		// Queued under the caller's tag, the same tag its screen hands to cancelPendingRequests.
		BaseApplication.getInstance().addToRequestQueue(request, tag);
	}

	/**
	 * 收件人拆成逗号分隔的请求参数：整组选中的组进 orgIds / orgNames / orgTypes，未整组选中的组里选中的成员
	 * 进 userIds / userNames / userOrgIds / userOrgTypes。
	 */
	public static HashMap<String, String> receiverParams(List<Group> groups) {
		// Parallel lists: the user lists stay index-aligned, so the n-th userId belongs to the
		// n-th userOrgId and userOrgType.
		List<String> orgIdList = new ArrayList<String>();
		List<String> orgNameList = new ArrayList<String>();
		List<String> orgTypeList = new ArrayList<String>();
		List<String> userIdList = new ArrayList<String>();
		List<String> userNameList = new ArrayList<String>();
		List<String> userOrgIdList = new ArrayList<String>();
		List<String> userOrgTypeList = new ArrayList<String>();
		if (groups != null) {
			for (Group group : groups) {
				// A wholly checked group sends only its id, name and type; its persons are not
				// listed one by one.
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
		// Every key is always present. With null or no groups each value is "".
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

	/** 要再次编辑的原消息的收件人 */
	public static ArrayList<Group> receiversToGroup(JXEditBean bean) {
		return receiversToGroup(bean.orgIds, bean.orgNames, bean.orgTypes, bean.userIds, bean.userNames,
				bean.userOrgIds, bean.userOrgTypes);
	}

	/**
	 * 逗号分隔的收件人串组合成 Group（同 JxhdSendKejianFragment）：orgIds 各为整组选中的组，userIds 各为
	 * userOrgIds 所指组里选中的成员；userOrgTypes 只给一个时所有成员用它。
	 */
	public static ArrayList<Group> receiversToGroup(String orgIds, String orgNames, String orgTypes, String userIds,
			String userNames, String userOrgIds, String userOrgTypes) {
		// Keyed by group id in insertion order. Whole groups come first, then member-only groups
		// in the order their first member appears.
		LinkedHashMap<String, Group> hashGroup = new LinkedHashMap<String, Group>();
		// All three strings must be non-empty, and names and types must have at least as many
		// entries as ids, or the array index goes out of bounds.
		if (!TextUtils.isEmpty(orgIds) && !TextUtils.isEmpty(orgNames) && !TextUtils.isEmpty(orgTypes)) {
			String[] ids = orgIds.split(",");
			String[] names = orgNames.split(",");
			String[] types = orgTypes.split(",");
			for (int i = 0; i < ids.length; i++) {
				// A repeated org id keeps its first entry.
				if (!hashGroup.containsKey(ids[i])) {
					Group group = new Group();
					// Ids and types must be numeric, or parseLong and parseInt throw
					// NumberFormatException out of this method.
					group.setId(Long.parseLong(ids[i]));
					group.setChecked(true);
					group.setName(names[i]);
					group.setType(Integer.parseInt(types[i]));
					hashGroup.put(ids[i], group);
				}
			}
		}
		// All four strings must be non-empty, otherwise no members are added at all.
		if (!TextUtils.isEmpty(userIds) && !TextUtils.isEmpty(userNames) && !TextUtils.isEmpty(userOrgIds)
				&& !TextUtils.isEmpty(userOrgTypes)) {
			String[] ids = userIds.split(",");
			String[] names = userNames.split(",");
			String[] orgIdArray = userOrgIds.split(",");
			String[] orgTypeArray = userOrgTypes.split(",");
			for (int i = 0; i < ids.length; i++) {
				// The type index is clamped to the last entry. With userOrgTypes "0" every new
				// group gets type 0; with "1,2" the third member's group uses 2.
				String orgType = orgTypeArray[Math.min(i, orgTypeArray.length - 1)];
				// A member whose group already came in as a whole checked group is added to it,
				// and that group stays checked.
				Group group = hashGroup.get(orgIdArray[i]);
				if (group == null) {
					group = new Group();
					group.setId(Long.parseLong(orgIdArray[i]));
					// Groups built from members alone are unchecked and carry no name.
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
