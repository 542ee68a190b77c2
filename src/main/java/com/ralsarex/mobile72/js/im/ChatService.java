/*
 * Keeps one WebSocket to the chat relay and turns its frames into local data. connect opens the
 * socket and hands control to a callback once it is open; login and send then write frames on it.
 * Every incoming frame passes through receive: chat frames are filed into the message provider,
 * and push frames into the push table, followed by broadcasts and a notification. The client and
 * the logged-in name are the only shared state. Both are volatile because the socket calls back on
 * its own thread while the app calls in from others. The expected order is connect, login from
 * onConnected, then send; a chat row filed before login carries a null account name.
 */
package com.ralsarex.mobile72.js.im;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;

import com.ralsarex.mobile72.js.Common;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.activity.MessageCenterActivity;
import com.ralsarex.mobile72.js.activity.NewFriendsActivity;
import com.ralsarex.mobile72.js.activity.PushMsgWebViewActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.AccountData;
import com.ralsarex.mobile72.js.data.PushMessage;
import com.ralsarex.mobile72.js.datasource.DataHelper;
import com.ralsarex.mobile72.js.fragment.TabClassFragment;
import com.ralsarex.mobile72.js.javascript.JxhdJavaScript;
import com.ralsarex.mobile72.js.utils.DateUtils;
import com.ralsarex.mobile72.js.im.provider.Ws;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The chat connection: a WebSocket to the IM relay at the address of the system property
 * {@value #SERVER_PROPERTY} (default {@link Consts#IM_SERVER}).
 * <p>
 * Wire format: one JSON object per text frame; its "cmd" names the frame.
 * <ul>
 * <li>client to relay, login:
 * <pre>{"cmd":"login","name":"&lt;login name&gt;","pwd":"&lt;password&gt;","role":1}</pre>
 * role is Consts.UserType (1 teacher, 3 parent). The relay does not answer it; from then on it
 * sends this connection the chat frames addressed to that login name.</li>
 * <li>relay to client, a chat message for the logged-in user:
 * <pre>{"cmd":"chat","user_id":"10042","buddy_id":17,"buddy_name":"张三",
 *  "buddy_role_userid":"30017","sender_id":"17","body":"你好","type":1,"chat_type":0,
 *  "group_id":0,"sent_time":"2024-05-01 08:30:00"}</pre>
 * The keys are Ws.MessageTable columns: user_id is the recipient's role user id ("100"/"300" +
 * user id), buddy_id the other party (the sender, or the class / group task id for chat_type 1),
 * type 1 text, 2 audio, 3 picture; publicnum_icon, reserve1, reserve4, reserve6 and reserve7 may
 * be added. The client stores it in Ws.MessageTable as received (is_inbound 1) by the logged-in
 * account, received now (received_time; sent_time defaults to it).</li>
 * <li>client to relay, a message the logged-in user sends ({@link #send(JSONObject)}):
 * <pre>{"cmd":"chat","user_id":"10042","buddy_id":17,"buddy_name":"张三",
 *  "buddy_role_userid":"30017","sender_id":"42","sender_name":"李老师","body":"你好","type":1,
 *  "chat_type":0,"group_id":0,"sent_time":"2024-05-01 08:30:00"}</pre>
 * The keys are the Ws.MessageTable columns of the row the sender stored (user_id is the sender's
 * role user id, buddy_id and buddy_role_userid the other party, or the class / group task id for
 * chat_type 1), plus sender_name. The relay delivers it as a relay-to-client chat frame seen
 * from each recipient: for chat_type 0 to the user whose role user id is buddy_role_userid, with
 * user_id set to that id, buddy_id to sender_id, buddy_role_userid to the sender's user_id and
 * buddy_name to sender_name; for chat_type 1 to every other member of the class / group
 * buddy_id, with user_id set to each member's role user id and buddy_id, buddy_name,
 * buddy_role_userid and group_id kept.</li>
 * <li>relay to client, a push message for the logged-in user (a class message sent to the
 * parents of the class's students, a friend request to its addressee):
 * <pre>{"cmd":"push","chatid":10006,"content":"您有一条新的班级通知",
 *  "ImMessage":{"sendContents":"{\"id\":\"8002\",\"reserve1\":\"202409\",\"sub_id\":\"2001\"}"}}</pre>
 * chatid is a Consts.ChatId, content the line the message centre shows, ImMessage.sendContents
 * (a JSON document as a string) what MessageCenterActivity opens the message by: id (of the class
 * message or subscription), reserve1 (a class message's month, yyyyMM), sub_id (the student a
 * class message is for), title (a subscription's name). The client keeps the frame as a PushMessage row of the
 * signed-in account (isOffline 0, unread, received now), tells the open message centre and, for a
 * class message, the class tab, and posts a notification that opens the message's page with the row's
 * id (PushMsgWebViewActivity.KEY_PUSH_MESSAGE_ID), which marks the row read.</li>
 * </ul>
 * Frames with another cmd are ignored.
 */
public class ChatService {

    private static final String TAG = "ChatService";

    /** The system property that holds the relay's address (a ws:// URI). */
    public static final String SERVER_PROPERTY = "im.server";

    /** Message columns a chat frame may carry. */
    private static final String[] FRAME_COLUMNS = {
            Ws.MessageTable.USER_ID, Ws.MessageTable.BUDDY_ID, Ws.MessageTable.BUDDY_NAME,
            Ws.MessageTable.BUDDY_ROLE_USERID, Ws.MessageTable.SENDER_ID, Ws.MessageTable.BODY,
            Ws.MessageTable.TYPE, Ws.MessageTable.CHAT_TYPE, Ws.MessageTable.GROUP_ID,
            Ws.MessageTable.SENT_TIME, Ws.MessageTable.PUBLICNUM_ICON, Ws.MessageTable.RESERVE1,
            Ws.MessageTable.RESERVE4, Ws.MessageTable.RESERVE6, Ws.MessageTable.RESERVE7 };

    /** The notification channel and tag of push messages (one notification per stored message id). */
    private static final String PUSH_CHANNEL_ID = "push_message";
    /**
     * Each notification is posted under this tag, with the stored PushMessage id as its number.
     */
    public static final String PUSH_NOTIFICATION_TAG = "push_message";

    private final Context mContext;
    private volatile WebSocketClient mClient;
    /** Login name of the user logged in on this connection. */
    private volatile String mAccountName;

    public ChatService(Context context) {
        // The application context is kept so a long-lived connection does not hold an activity;
        // the given context is the fallback when there is none.
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
    }

    /**
     * Opens the connection (closing an earlier one) and runs onConnected, on the connection's
     * thread, once it is open. It returns at once; a connection that fails is logged.
     */
    public void connect(final Runnable onConnected) {
        // Only one connection is live: an earlier client is closed and dropped before the new one
        // is built.
        close();
        // A property value that is not a valid URI makes URI.create throw IllegalArgumentException
        // here, before anything connects.
        URI server = URI.create(System.getProperty(SERVER_PROPERTY, Consts.IM_SERVER));
        WebSocketClient client = new WebSocketClient(server) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                Log.i(TAG, "connected to " + getURI());
                if (onConnected != null) {
                    onConnected.run();
                }
            }

            @Override
            public void onMessage(String frame) {
                // Every text frame is handled on the socket's thread, including the database
                // insert and the notification.
                receive(frame);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.i(TAG, "closed (" + code + ") " + reason);
            }

            @Override
            public void onError(Exception ex) {
                // Errors are only logged and nothing retries; callers notice through isConnected
                // or a RemoteException from login or send.
                Log.e(TAG, "connection to " + getURI() + " failed", ex);
            }
        };
        // The client is published before connect() so close and isConnected already see it while
        // the handshake is pending; isOpen stays false until it completes.
        mClient = client;
        client.connect();
    }

    public boolean isConnected() {
        // The field is read once into a local, so the null check and isOpen test the same client
        // even if close runs meanwhile.
        WebSocketClient client = mClient;
        return client != null && client.isOpen();
    }

    /** Logs the user in on the open connection; RemoteException when it is not open. */
    public void login(String name, String pwd, int role) throws RemoteException {
        WebSocketClient client = mClient;
        if (client == null || !client.isOpen()) {
            throw new RemoteException("IM not connected");
        }
        try {
            JSONObject frame = new JSONObject();
            frame.put("cmd", "login");
            frame.put("name", name);
            frame.put("pwd", pwd);
            frame.put("role", role);
            // The name is recorded before the frame goes out, so it stays set even if the send
            // then fails; receive stamps it on every chat row.
            mAccountName = name;
            // A normal return means only that the frame was handed to the socket, since no reply
            // confirms the login.
            client.send(frame.toString());
        } catch (JSONException e) {
            throw new RemoteException("IM login frame: " + e.getMessage());
        } catch (WebsocketNotConnectedException e) {
            // This covers the socket closing between the isOpen check and the send, so callers see
            // one kind of failure for both cases.
            throw new RemoteException("IM not connected");
        }
    }

    /**
     * Sends a message of the logged-in user as a chat frame (see the class comment); message holds
     * its Ws.MessageTable columns and sender_name. RemoteException when the connection is not open.
     */
    public void send(JSONObject message) throws RemoteException {
        WebSocketClient client = mClient;
        if (client == null || !client.isOpen()) {
            throw new RemoteException("IM not connected");
        }
        try {
            // The message is copied by reparsing, so adding cmd leaves the caller's object
            // unchanged; {"body":"hi"} goes out with "cmd":"chat" added.
            JSONObject frame = new JSONObject(message.toString());
            frame.put("cmd", "chat");
            client.send(frame.toString());
        } catch (JSONException e) {
            throw new RemoteException("IM chat frame: " + e.getMessage());
        } catch (WebsocketNotConnectedException e) {
            throw new RemoteException("IM not connected");
        }
    }

    public void close() {
        WebSocketClient client = mClient;
        // The field is cleared before closing, so other threads stop using the client at once; a
        // second call finds null and does nothing.
        mClient = null;
        if (client != null) {
            client.close();
        }
    }

    private void receive(String text) {
        try {
            JSONObject frame = new JSONObject(text);
            // push is tested first; any other cmd, or none, falls through to the early return
            // below.
            if ("push".equals(frame.optString("cmd"))) {
                receivePush(frame);
                return;
            }
            if (!"chat".equals(frame.optString("cmd"))) {
                return;
            }
            ContentValues cv = new ContentValues();
            // Only the listed columns are copied, so cmd, sender_name and unknown keys never reach
            // the table. JSON null and absent keys are skipped, and numbers become strings, e.g.
            // buddy_id 17 is stored as "17".
            for (String column : FRAME_COLUMNS) {
                if (frame.has(column) && !frame.isNull(column)) {
                    cv.put(column, frame.get(column).toString());
                }
            }
            // Local time in the same pattern as sent_time; it fills received_time and also
            // sent_time for frames without one.
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    .format(new Date());
            // Direction comes from the client, not the frame: every row filed here is inbound.
            cv.put(Ws.MessageTable.IS_INBOUND, 1);
            cv.put(Ws.MessageTable.RECEIVED_TIME, now);
            if (!cv.containsKey(Ws.MessageTable.SENT_TIME)) {
                cv.put(Ws.MessageTable.SENT_TIME, now);
            }
            // This is null if no login has run on this connection yet.
            cv.put(Ws.MessageTable.ACCOUNT_NAME, mAccountName);
            mContext.getContentResolver().insert(Ws.MessageTable.CONTENT_URI, cv);
        } catch (JSONException e) {
            // A malformed frame is logged with its text and dropped; the connection stays open.
            Log.e(TAG, "bad frame: " + text, e);
        }
    }

    /** Class message kinds (home-school SMS) among the push chat ids. */
    private static boolean isClassSms(int chatId) {
        // Used twice: to decide on the class tab broadcast, and to choose the detail page in
        // pushIntent.
        return chatId == Consts.ChatId.NOTICE || chatId == Consts.ChatId.HOMEWORK
                || chatId == Consts.ChatId.NOTICE_COURSEWARE || chatId == Consts.ChatId.NOTICE_SCORE;
    }

    /** A push frame (see the class comment): stored, announced, notified. */
    private void receivePush(JSONObject frame) {
        AccountData account = BaseApplication.getInstance().getDefaultAccount();
        // With no signed-in account the frame is dropped entirely: it is not stored, broadcast or
        // notified.
        if (account == null) {
            return;
        }
        int chatId = frame.optInt("chatid");
        PushMessage message = new PushMessage();
        message.messageType = chatId;
        message.content = frame.optString("content");
        // The whole frame is kept as text in jsonStr, so its ImMessage contents can be read back
        // from the row later.
        message.jsonStr = frame.toString();
        message.isOffline = 0;
        message.readFlag = 0;
        message.time = DateUtils.getCurDateTime();
        // The owner comes from the app's default account, not from mAccountName used for chat
        // rows.
        message.userId = String.valueOf(account.getUserId());
        message.userType = String.valueOf(account.getUserType());
        try {
            DataHelper.getHelper(mContext).getPushMessageDao().create(message);
        } catch (SQLException e) {
            Log.e(TAG, "push not stored: " + frame, e);
            // Nothing is announced when the row cannot be stored, since the notification needs the
            // id the insert generates.
            return;
        }
        // This is sent for every stored push, so an open message centre can reload its list.
        mContext.sendBroadcast(new Intent(MessageCenterActivity.RECEIVER_PUSHMESSAGE_RELOAD));
        if (isClassSms(chatId)) {
            Intent classSms = new Intent(TabClassFragment.BROADCAST_ACTION_PUSH_CLASS_SMS);
            // The class tab gets the same action and extra for all four class message kinds.
            classSms.putExtra("isJxhdSms", true);
            mContext.sendBroadcast(classSms);
        }
        // The stored row's id serves as notification number, PendingIntent request code and intent
        // extra, so each push gets its own notification and its own pending intent.
        notifyPush((int) message.getId(), message.content, pushIntent(chatId, frame)
                .putExtra(PushMsgWebViewActivity.KEY_PUSH_MESSAGE_ID, message.getId()));
    }

    /**
     * The page a push opens from its notification: a class message its detail and a subscription
     * its page, in PushMsgWebViewActivity (as the message centre opens them); a friend request the
     * new friends list; any other the message centre.
     */
    private Intent pushIntent(int chatId, JSONObject frame) {
        // This starts as an empty object, so a missing ImMessage or unparsable sendContents still
        // gives the defaults below: messageId "0", studentId "0" and an empty time.
        JSONObject contents = new JSONObject();
        JSONObject im = frame.optJSONObject("ImMessage");
        if (im != null) {
            try {
                contents = new JSONObject(im.optString("sendContents", "{}"));
            } catch (JSONException e) {
                Log.e(TAG, "bad push contents: " + frame, e);
            }
        }
        if (isClassSms(chatId)) {
            HashMap<String, String> map = new HashMap<String, String>();
            // E.g. sendContents {"id":"8002","sub_id":"2001"} gives messageId 8002 and studentId
            // 2001.
            map.put("messageId", contents.optString("id", "0"));
            String title;
            if (chatId == Consts.ChatId.NOTICE) {
                title = "通知详情";
                map.put("smsMessageType", String.valueOf(Consts.JxhdType.NOTICE));
            } else if (chatId == Consts.ChatId.HOMEWORK) {
                title = "作业详情";
                map.put("smsMessageType", String.valueOf(Consts.JxhdType.HOMEWORK));
            } else if (chatId == Consts.ChatId.NOTICE_COURSEWARE) {
                title = "课件详情";
                map.put("smsMessageType", String.valueOf(Consts.JxhdType.KE_JIAN));
            } else {
                // Only NOTICE_SCORE reaches this branch, because isClassSms admits just four
                // kinds.
                title = "成绩详情";
                map.put("smsMessageType", String.valueOf(Consts.JxhdType.SCORE));
            }
            map.put("type", "1");
            map.put("time", contents.optString("reserve1"));
            map.put("studentId", contents.optString("sub_id", "0"));
            // The parameter map is encoded by Common.h5_Des3_2 and the detail page opens in class
            // SMS mode.
            return PushMsgWebViewActivity.getIntentForSubscription(mContext, title, null,
                    Consts.H5_JxhdDetailUrlAddress, Common.h5_Des3_2(map), true, new JxhdJavaScript(),
                    PushMsgWebViewActivity.StartForWhat.forClassSMS);
        } else if (chatId == Consts.ChatId.NOTICE_PUBLICNUMBER) {
            String id = contents.optString("id");
            // The detail URL ends in the subscription id; without an id it ends in a bare slash.
            return PushMsgWebViewActivity.getIntentForSubscription(mContext, contents.optString("title"), id,
                    Consts.PUBLIC_NUMBER_DETAILE_URL + "/" + id, Common.h5_Des3_2(), true, new JxhdJavaScript(),
                    PushMsgWebViewActivity.StartForWhat.forSubscription);
        } else if (chatId == Consts.ChatId.FRIEND_REQ) {
            return new Intent(mContext, NewFriendsActivity.class);
        }
        // Every chat id not matched above opens the message centre.
        return new Intent(mContext, MessageCenterActivity.class);
    }

    private void notifyPush(int id, String text, Intent tap) {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        Notification.Builder builder;
        // Channels exist from API 26 on; creating a channel that already exists has no effect, so
        // this runs on every notification.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(PUSH_CHANNEL_ID, "消息推送",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(mContext, PUSH_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(mContext);
        }
        // Needed because the activity is started from a non-activity context.
        tap.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The title is the app's label, auto-cancel removes the notification on tap, and
        // FLAG_UPDATE_CURRENT refreshes the extras of a pending intent with the same request code.
        builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()))
                .setContentText(text)
                .setTicker(text)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(mContext, id, tap,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // A notification with the same tag and id replaces an earlier one, while distinct ids
        // stack.
        manager.notify(PUSH_NOTIFICATION_TAG, id, builder.getNotification());
    }
}
