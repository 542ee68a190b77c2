/*
 * Shows one conversation with a friend or group, taken from the local message table, and sends new
 * text messages. onCreate reads the intent, works out the peer's IM user id and opens a cursor. A
 * content observer then re-runs the query whenever the message table changes, so messages written
 * by send or by the receiving side show up through the same refresh path. onResume and onPause
 * keep isShowing current, so unread counts are only cleared while the user can see the screen.
 * onDestroy unregisters the observer and closes the cursor.
 */
package com.ralsarex.mobile72.js.activity.im;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.activity.ChatSetClazzActivity;
import com.ralsarex.mobile72.js.activity.ChatSetFriendActivity;
import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.data.AccountData;
import com.ralsarex.mobile72.js.data.Contact;
import com.ralsarex.mobile72.js.im.ChatService;
import com.ralsarex.mobile72.js.im.provider.Ws;
import com.ralsarex.mobile72.js.utils.FaceUtils;
import com.ralsarex.mobile72.js.widget.FacePanelView;
import com.ralsarex.mobile72.sz.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天界面：一个会话（单聊好友，或班级群 / 讨论组群聊）的消息，输入框和发送按钮。
 * <p>
 * 表情按钮开关表情面板（FacePanelView），文字里的表情经 FaceUtils 显示为图片。
 * 消息取自 Ws.MessageTable（本帐号 account_name、对方 buddy_id、chat_type），表有变化即刷新；
 * 发出的消息先存入 Ws.MessageTable（is_inbound 0），再经 IM 连接发出。界面可见时会话的未读数清零。
 */
public class NewChatActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = NewChatActivity.class.getSimpleName();

	private static final String EXTRA_BUDDY_ID = "buddyId";
	private static final String EXTRA_BUDDY_NAME = "buddyName";
	private static final String EXTRA_USER_TYPE = "userType";
	private static final String EXTRA_CHAT_TYPE = "chatType";
	private static final String EXTRA_FROM = "from";
	private static final String EXTRA_GROUP_ID = "groupId";

	private static final int REQUEST_CHAT_SET = 1;

	private long buddyId;
	private String buddyName;
	private int userType;
	private int chatType;
	/** 群聊来源：Consts.FROM_DISCUSS 讨论组，Consts.FROM_CLAZZ 班级群 */
	private int from;
	/** 群聊的讨论组 id 或班级 id，单聊为 0 */
	private long groupId;
	/**
	 * Worked out once in onCreate after the extras are read, because it depends on chatType,
	 * userType and buddyId.
	 */
	private String buddyRoleUserId;

	private ListView listView;
	private EditText edInput;
	private MessageAdapter adapter;
	/**
	 * Set in onResume and cleared in onPause; refresh reads it to decide whether a new message
	 * still counts as unread.
	 */
	private boolean isShowing;

	private final Handler handler = new Handler();
	/**
	 * Built on a Handler created with the activity, so onChange runs on the UI thread and may
	 * touch the adapter and list.
	 */
	private final ContentObserver messageObserver = new ContentObserver(handler) {
		@Override
		public void onChange(boolean selfChange) {
			refresh();
		}
	};

	/**
	 * 群聊或从讨论组、班级进入的聊天。
	 *
	 * @param buddyId  单聊为好友 id，群聊为班级 / 讨论组的 taskid
	 * @param userType 好友的用户类型（1 教师，3 家长）；0 时从本地好友里取
	 * @param chatType 0 单聊，1 群聊
	 * @param unused   各处都传 0，界面不读
	 * @param from     Consts.FROM_DISCUSS 或 Consts.FROM_CLAZZ
	 * @param groupId  讨论组 id 或班级 id
	 */
	public static Intent getIntent(Context context, long buddyId, String name, int userType, int chatType,
			int unused, int from, long groupId) {
		Intent intent = new Intent(context, NewChatActivity.class);
		intent.putExtra(EXTRA_BUDDY_ID, buddyId);
		intent.putExtra(EXTRA_BUDDY_NAME, name);
		intent.putExtra(EXTRA_USER_TYPE, userType);
		intent.putExtra(EXTRA_CHAT_TYPE, chatType);
		intent.putExtra(EXTRA_FROM, from);
		intent.putExtra(EXTRA_GROUP_ID, groupId);
		return intent;
	}

	/**
	 * 从好友、搜索结果或 H5 页面进入的单聊。
	 *
	 * @param className 打开聊天的页面（如 "HomeSHReplay"），聊天界面不因它不同
	 */
	public static Intent getIntent(Context context, long id, String name, int type, int chatType, int unused,
			String className) {
		// className is dropped: the chat is always opened as a contact chat with no group id.
		return getIntent(context, id, name, type, chatType, unused, Consts.FROM_CONTACT, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_chat);

		Intent intent = getIntent();
		buddyId = intent.getLongExtra(EXTRA_BUDDY_ID, 0);
		buddyName = intent.getStringExtra(EXTRA_BUDDY_NAME);
		userType = intent.getIntExtra(EXTRA_USER_TYPE, 0);
		chatType = intent.getIntExtra(EXTRA_CHAT_TYPE, Consts.ChatType.CHAT_TYPE_SINGLE);
		from = intent.getIntExtra(EXTRA_FROM, Consts.FROM_CONTACT);
		groupId = intent.getLongExtra(EXTRA_GROUP_ID, 0);
		buddyRoleUserId = getBuddyRoleUserId();

		setTitle(buddyName == null ? "" : buddyName);
		findViewById(R.id.back).setOnClickListener(this);
		Button btnSet = (Button) findViewById(R.id.set);
		btnSet.setText("设置");
		btnSet.setVisibility(View.VISIBLE);
		btnSet.setOnClickListener(this);
		findViewById(R.id.btnSend).setOnClickListener(this);
		findViewById(R.id.choose_face).setOnClickListener(this);
		edInput = (EditText) findViewById(R.id.edit_input);
		// 表情面板：点选的表情以图片插入输入框光标处，发出的是表情文字（如 [微笑]）
		FaceUtils.install(this, new FacePanelView.OnFaceClickListener() {
			@Override
			public void onFaceClick(FaceUtils.Face face) {
				edInput.getText().insert(Math.max(0, edInput.getSelectionStart()),
						FaceUtils.replaceFace(context, face.text));
			}
		});
		listView = (ListView) findViewById(R.id.list);

		adapter = new MessageAdapter(context, queryMessages());
		listView.setAdapter(adapter);
		// Scrolls to the last row so the newest message is in view.
		listView.setSelection(adapter.getCount() - 1);
		// Descendant URIs are included, so inserts or updates of single message rows also trigger
		// a refresh.
		getContentResolver().registerContentObserver(Ws.MessageTable.CONTENT_URI, true, messageObserver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isShowing = true;
		clearUnread();
	}

	@Override
	protected void onPause() {
		isShowing = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The observer is removed before the cursor is closed, so a late change cannot swap a new
		// cursor into a finished screen.
		getContentResolver().unregisterContentObserver(messageObserver);
		// changeCursor closes the previous cursor; with null, none is left open.
		adapter.changeCursor(null);
		super.onDestroy();
	}

	/**
	 * 对方在 IM 里的用户 id：群聊为 taskid；单聊为 "100"（教师）/ "300"（家长）+ 好友 id。
	 */
	private String getBuddyRoleUserId() {
		if (chatType != Consts.ChatType.CHAT_TYPE_SINGLE) {
			return String.valueOf(buddyId);
		}
		// A userType of 0 means the caller did not know the type, so it is looked up in the local
		// contacts; if no contact is found the id is used bare.
		int type = userType;
		if (type == 0) {
			Contact contact = Contact.getContactData(getDBHelper(), buddyId, 1);
			if (contact != null) {
				type = contact.getType();
			}
		}
		if (type == Consts.UserType.TEACHER) {
			// With the header "100" from the doc comment, teacher 123 becomes "100123"; a type
			// that is neither teacher nor parent also gets the bare id.
			return Consts.UserTypeHeader.TEACHER + buddyId;
		} else if (type == Consts.UserType.PARENT) {
			return Consts.UserTypeHeader.PARENT + buddyId;
		}
		return String.valueOf(buddyId);
	}

	private Cursor queryMessages() {
		// The three keys keep apart a single chat and a group chat that share the same buddy id.
		// Sorting by row id puts the oldest message first and the newest at the bottom.
		return getContentResolver().query(Ws.MessageTable.CONTENT_URI, null,
				Ws.MessageTable.ACCOUNT_NAME + "=? AND " + Ws.MessageTable.BUDDY_ID + "=? AND "
						+ Ws.MessageTable.CHAT_TYPE + "=?",
				new String[] { getAccountName(), String.valueOf(buddyId), String.valueOf(chatType) },
				Ws.MessageTable._ID + " ASC");
	}

	private void refresh() {
		// Every change re-queries the whole conversation; changeCursor closes the old cursor.
		adapter.changeCursor(queryMessages());
		listView.setSelection(adapter.getCount() - 1);
		// While paused, new messages keep their unread count so the conversation list can show
		// them.
		if (isShowing) {
			clearUnread();
		}
	}

	/** 本会话未读数清零 */
	private void clearUnread() {
		ContentValues cv = new ContentValues();
		cv.put(Ws.ThreadTable.UNREAD_COUNT, 0);
		// Matches the thread on the same account, buddy and chat type keys used by queryMessages.
		getContentResolver().update(Ws.ThreadTable.CONTENT_URI, cv,
				Ws.ThreadTable.ACCOUNT_NAME + "=? AND " + Ws.ThreadTable.BUDDY_ID + "=? AND "
						+ Ws.ThreadTable.CHAT_TYPE + "=?",
				new String[] { getAccountName(), String.valueOf(buddyId), String.valueOf(chatType) });
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.set:
			openChatSet();
			break;
		case R.id.btnSend:
			send();
			break;
		case R.id.choose_face:
			FaceUtils.toggleFacePanel(this);
			break;
		default:
			break;
		}
	}

	/** 单聊打开好友聊天设置，群聊打开班级群 / 讨论组的聊天设置 */
	private void openChatSet() {
		Intent intent;
		if (chatType == Consts.ChatType.CHAT_TYPE_SINGLE) {
			intent = new Intent(context, ChatSetFriendActivity.class);
			intent.putExtra("contactId", buddyId);
		} else {
			intent = new Intent(context, ChatSetClazzActivity.class);
			// The settings screen gets the int "from" value under the key "isDiscuss".
			intent.putExtra("isDiscuss", from);
			intent.putExtra("groupId", groupId);
			// 本地没有讨论组 / 班级记录时设置页用这些
			intent.putExtra("orgType", from == Consts.FROM_CLAZZ ? "2" : "1");
			intent.putExtra("orgId", String.valueOf(groupId));
			intent.putExtra("orgName", buddyName);
		}
		startActivityForResult(intent, REQUEST_CHAT_SET);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 好友已删除、已退出或解散群：关闭聊天
		if (requestCode == REQUEST_CHAT_SET && resultCode == RESULT_OK && data != null
				&& data.getIntExtra(ChatSetClazzActivity.INTENT_KEY_CHATSET,
						0) == ChatSetClazzActivity.INTENT_KEY_CHATSET_DETEL) {
			finish();
		}
	}

	/**
	 * 存入发出的文字消息，IM 已连上时发出；发不出时记为发送失败（outbound_status -1）。
	 */
	private void send() {
		// The body is stored as typed; only the emptiness check trims it.
		String body = edInput.getText().toString();
		if (TextUtils.isEmpty(body.trim())) {
			return;
		}
		AccountData account = getCurAccount();
		// The same local time string is written as both sent and received time, so an outbound row
		// sorts and shows like others.
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
		// Connection state is read once: it picks the stored status and whether a send is tried at
		// all.
		boolean ready = mApp.chatServiceReady();

		ContentValues cv = new ContentValues();
		cv.put(Ws.MessageTable.USER_ID, mApp.getCurrentUserId());
		cv.put(Ws.MessageTable.ACCOUNT_NAME, getAccountName());
		cv.put(Ws.MessageTable.BUDDY_ID, buddyId);
		cv.put(Ws.MessageTable.BUDDY_NAME, buddyName);
		cv.put(Ws.MessageTable.BUDDY_ROLE_USERID, buddyRoleUserId);
		cv.put(Ws.MessageTable.SENDER_ID, account.getUserId());
		cv.put(Ws.MessageTable.BODY, body);
		cv.put(Ws.MessageTable.IS_INBOUND, 0);
		cv.put(Ws.MessageTable.TYPE, 1);
		cv.put(Ws.MessageTable.GROUP_ID, groupId);
		cv.put(Ws.MessageTable.CHAT_TYPE, chatType);
		cv.put(Ws.MessageTable.SENT_TIME, now);
		cv.put(Ws.MessageTable.RECEIVED_TIME, now);
		cv.put(Ws.MessageTable.OUTBOUND_STATUS, ready ? 0 : -1);
		// The insert fires the observer, so the message is listed before the network send is
		// tried.
		Uri row = getContentResolver().insert(Ws.MessageTable.CONTENT_URI, cv);
		edInput.setText("");

		if (ready) {
			ChatService service = mApp.getChatService();
			try {
				JSONObject message = new JSONObject();
				// The payload holds every stored column under its column name, plus the sender's
				// display name.
				for (Map.Entry<String, Object> entry : cv.valueSet()) {
					message.put(entry.getKey(), entry.getValue());
				}
				message.put("sender_name", account.getUserName());
				service.send(message);
			} catch (JSONException e) {
				LogUtils.e(TAG + " send: " + e.getMessage());
				// Either failure turns the already stored row into a failed row, which bindView
				// marks.
				markFailed(row);
			} catch (RemoteException e) {
				LogUtils.e(TAG + " send: " + e.getMessage());
				markFailed(row);
			}
		}
	}

	private void markFailed(Uri row) {
		ContentValues cv = new ContentValues();
		cv.put(Ws.MessageTable.OUTBOUND_STATUS, -1);
		// The row id is the last segment of the URI that insert returned.
		getContentResolver().update(Ws.MessageTable.CONTENT_URI, cv, Ws.MessageTable._ID + "=?",
				new String[] { row.getLastPathSegment() });
	}

	/** 消息行：收到的靠左，发出的靠右；发送失败的标出 */
	private class MessageAdapter extends CursorAdapter {

		MessageAdapter(Context context, Cursor c) {
			// Flags 0 turn off automatic requery; new data only arrives through changeCursor in
			// refresh.
			super(context, c, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.item_new_chat_message, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Only 1 counts as inbound; any other value is laid out as an outbound message.
			boolean inbound = cursor.getInt(cursor.getColumnIndexOrThrow(Ws.MessageTable.IS_INBOUND)) == 1;
			String time = cursor.getString(cursor.getColumnIndexOrThrow(
					inbound ? Ws.MessageTable.RECEIVED_TIME : Ws.MessageTable.SENT_TIME));
			((TextView) view.findViewById(R.id.tvTime)).setText(time);

			CharSequence body;
			int type = cursor.getInt(cursor.getColumnIndexOrThrow(Ws.MessageTable.TYPE));
			// Audio (2) and picture (3) rows show a fixed label instead of their body; all other
			// types are shown as text with face images.
			if (type == 2) {
				body = getString(R.string.audio);
			} else if (type == 3) {
				body = getString(R.string.pic);
			} else {
				String text = cursor.getString(cursor.getColumnIndexOrThrow(Ws.MessageTable.BODY));
				body = FaceUtils.replaceFace(context, text == null ? "" : text);
			}

			View llInbound = view.findViewById(R.id.llInbound);
			View llOutbound = view.findViewById(R.id.llOutbound);
			if (inbound) {
				llInbound.setVisibility(View.VISIBLE);
				llOutbound.setVisibility(View.GONE);
				((TextView) view.findViewById(R.id.tvInBody)).setText(body);
			} else {
				llInbound.setVisibility(View.GONE);
				llOutbound.setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.tvOutBody)).setText(body);
				int status = cursor.getInt(cursor.getColumnIndexOrThrow(Ws.MessageTable.OUTBOUND_STATUS));
				// Only outbound rows with status -1 show the failed mark; 0 and other values hide
				// it.
				view.findViewById(R.id.tvOutFailed).setVisibility(status == -1 ? View.VISIBLE : View.GONE);
			}
		}
	}
}
