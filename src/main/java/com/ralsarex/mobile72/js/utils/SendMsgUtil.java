/*
 * For each recipient, tries three IM ids against the given id set and stores a row for each match
 * through the ContentResolver. Only when the chat service was ready at the start does it also send
 * the same fields as JSON. One flag gathers the outcome of every row, and the handler gets exactly
 * one message at the end.
 */
package com.ralsarex.mobile72.js.utils;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;

import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.AccountData;
import com.ralsarex.mobile72.js.im.provider.Ws;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 把一条内容（分享的链接或图片地址）作为单聊消息发给多位好友。
 * 每位好友的每个 IM 身份（"100"/"300"+id）在聊天库 Ws.MessageTable 里记一条发出的消息
 * （is_inbound 0；chatService 已连上时 outbound_status 0 待发送，否则 -1 发送失败），
 * 并经聊天服务（ChatService.send）发往 IM。结果经 handler：100 成功，99 失败。
 */
public class SendMsgUtil {

	private static final int WHAT_SUCCESS = 100;
	private static final int WHAT_FAIL = 99;

	/**
	 * Supplies the ContentResolver used for every insert.
	 */
	private Context context;
	/**
	 * Gives the sender id, login name and user name written into each message.
	 */
	private AccountData accountData;
	private BaseApplication mApp;

	public SendMsgUtil(Context context, AccountData accountData, BaseApplication mApp) {
		this.context = context;
		this.accountData = accountData;
		this.mApp = mApp;
	}

	/**
	 * @param content    消息内容（链接或图片地址）
	 * @param ids        接收方 IM id，'#' 分隔（教师 "100"+id，家长 "300"+id，其它为 id 本身）
	 * @param names      接收人姓名，'#' 分隔，与 userIds 一一对应
	 * @param attachment 附件，分享时没有（null）
	 * @param chatType   会话类型，0 单聊
	 * @param type       接收人类型（分享图片时为 0）
	 * @param handler    结果：what 100 成功，99 失败
	 * @param kind       "6" 图片地址，其它为文字
	 * @param userIds    接收人 id，'#' 分隔
	 */
	public void sendGroup(String content, String ids, String names, Object attachment, int chatType, int type,
			Handler handler, String kind, String userIds) {
		// Read once, so every row in this call gets the same status even if the service connects
		// or drops midway. When it is false, ok starts false and the result is always 99, although
		// rows are still stored.
		boolean ready = mApp.chatServiceReady();
		boolean ok = ready;
		String[] uids = userIds.split("#");
		String[] nameArray = names.split("#");
		// A set, so each IM id in ids is used at most once: remove below returns true only the
		// first time, and a uid repeated in userIds does not get a second row.
		Set<String> idSet = new HashSet<String>(Arrays.asList(ids.split("#")));
		// One timestamp for all rows, used as both sent and received time.
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
		int msgType = "6".equals(kind) ? 3 : 1; // 3 图片，1 文字
		for (int i = 0; i < uids.length; i++) {
			String uid = uids[i];
			// A missing name gives an empty BUDDY_NAME rather than an index error.
			String name = i < nameArray.length ? nameArray[i] : "";
			// Example: userIds "5#7" with ids "1005#3005#3007" store rows for 1005 and 3005 under
			// uid 5 and for 3007 under uid 7, three in all.
			for (String roleId : new String[] { "100" + uid, "300" + uid, uid }) {
				if (!idSet.remove(roleId)) {
					continue;
				}
				ContentValues cv = new ContentValues();
				cv.put(Ws.MessageTable.USER_ID, mApp.getCurrentUserId());
				cv.put(Ws.MessageTable.BUDDY_ID, uid);
				cv.put(Ws.MessageTable.BUDDY_NAME, name);
				cv.put(Ws.MessageTable.BUDDY_ROLE_USERID, roleId);
				cv.put(Ws.MessageTable.SENDER_ID, accountData.getUserId());
				cv.put(Ws.MessageTable.BODY, content);
				cv.put(Ws.MessageTable.IS_INBOUND, 0);
				cv.put(Ws.MessageTable.TYPE, msgType);
				cv.put(Ws.MessageTable.GROUP_ID, 0);
				cv.put(Ws.MessageTable.SENT_TIME, now);
				cv.put(Ws.MessageTable.RECEIVED_TIME, now);
				cv.put(Ws.MessageTable.ACCOUNT_NAME, accountData.getLoginname());
				cv.put(Ws.MessageTable.CHAT_TYPE, chatType);
				cv.put(Ws.MessageTable.OUTBOUND_STATUS, ready ? 0 : -1);
				// A null Uri means the row was not stored, and nothing is sent for that id.
				if (context.getContentResolver().insert(Ws.MessageTable.CONTENT_URI, cv) == null) {
					LogUtils.e("sendGroup: message to " + roleId + " not stored");
					ok = false;
				} else if (ready) {
					try {
						JSONObject message = new JSONObject();
						// The JSON message carries the same column names and values as the stored
						// row, plus sender_name.
						for (Map.Entry<String, Object> entry : cv.valueSet()) {
							message.put(entry.getKey(), entry.getValue());
						}
						message.put("sender_name", accountData.getUserName());
						mApp.getChatService().send(message);
					} catch (Exception e) {
						LogUtils.e("sendGroup: message to " + roleId + " not sent: " + e.getMessage());
						ok = false;
					}
				}
			}
		}
		handler.sendEmptyMessage(ok ? WHAT_SUCCESS : WHAT_FAIL);
	}
}
