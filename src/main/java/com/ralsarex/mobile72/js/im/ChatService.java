package com.ralsarex.mobile72.js.im;

import android.content.ContentValues;
import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.im.provider.Ws;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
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

    private final Context mContext;
    private volatile WebSocketClient mClient;
    /** Login name of the user logged in on this connection. */
    private volatile String mAccountName;

    public ChatService(Context context) {
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
    }

    /**
     * Opens the connection (closing an earlier one) and runs onConnected, on the connection's
     * thread, once it is open. It returns at once; a connection that fails is logged.
     */
    public void connect(final Runnable onConnected) {
        close();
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
                receive(frame);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.i(TAG, "closed (" + code + ") " + reason);
            }

            @Override
            public void onError(Exception ex) {
                Log.e(TAG, "connection to " + getURI() + " failed", ex);
            }
        };
        mClient = client;
        client.connect();
    }

    public boolean isConnected() {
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
            mAccountName = name;
            client.send(frame.toString());
        } catch (JSONException e) {
            throw new RemoteException("IM login frame: " + e.getMessage());
        } catch (WebsocketNotConnectedException e) {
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
        mClient = null;
        if (client != null) {
            client.close();
        }
    }

    private void receive(String text) {
        try {
            JSONObject frame = new JSONObject(text);
            if (!"chat".equals(frame.optString("cmd"))) {
                return;
            }
            ContentValues cv = new ContentValues();
            for (String column : FRAME_COLUMNS) {
                if (frame.has(column) && !frame.isNull(column)) {
                    cv.put(column, frame.get(column).toString());
                }
            }
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    .format(new Date());
            cv.put(Ws.MessageTable.IS_INBOUND, 1);
            cv.put(Ws.MessageTable.RECEIVED_TIME, now);
            if (!cv.containsKey(Ws.MessageTable.SENT_TIME)) {
                cv.put(Ws.MessageTable.SENT_TIME, now);
            }
            cv.put(Ws.MessageTable.ACCOUNT_NAME, mAccountName);
            mContext.getContentResolver().insert(Ws.MessageTable.CONTENT_URI, cv);
        } catch (JSONException e) {
            Log.e(TAG, "bad frame: " + text, e);
        }
    }
}
