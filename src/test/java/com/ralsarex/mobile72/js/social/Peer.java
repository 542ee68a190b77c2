/*
 * Acts as a second chat client in tests: the constructor looks up a seed account's ids in the
 * Store, connects its own ChatService, waits until it is connected and logs in with the given
 * role. send builds the JSON message the relay takes, and received polls the app's message
 * provider for rows stored under this account. Call close when done so the service disconnects.
 */
package com.ralsarex.mobile72.js.social;

import android.database.Cursor;

import com.ralsarex.mobile72.js.AppDriver;
import com.ralsarex.mobile72.js.im.ChatService;
import com.ralsarex.mobile72.js.im.provider.Ws;
import com.ralsarex.stub.Envelope;

import org.json.JSONObject;

/** The other side of a chat: a second ChatService signed in to the relay as another seed account. */
public class Peer {
	final String phone;
	final String roleUserId;
	final long userId;
	final String name;
	private final AppDriver driver;
	private final ChatService service;

	public Peer(AppDriver driver, String phone, int role) throws Exception {
		this.driver = driver;
		this.phone = phone;
		com.ralsarex.stub.Store.User user = driver.backend.store().userByPhone(phone);
		this.userId = user.id;
		this.name = user.name;
		this.roleUserId = user.roleUserId(role);
		service = new ChatService(driver.app);
		service.connect(null);
		// Connection completes after connect returns, so login waits until the service reports it
		// is connected.
		driver.until(service::isConnected, 5000, "connected");
		// Login sends the hashed password with the role chosen in the constructor, the role whose
		// role user id the messages carry.
		service.login(phone, Envelope.md5("abc123"), role);
		// The pause lets the login answer be handled before the first send.
		driver.run(200);
	}

	/** Sends a text to a user (chat_type 0, to is the role user id) or a class / group (chat_type 1, to is its task id). */
	void send(int chatType, String to, long groupId, String buddyName, String body) throws Exception {
		JSONObject m = new JSONObject();
		m.put("user_id", roleUserId);
		// For a user chat, buddy_id drops the first three characters of a longer id: a 7-character
		// to keeps its last 4. Group sends and ids of 3 characters or fewer pass unchanged.
		m.put("buddy_id", to.length() > 3 && chatType == 0 ? to.substring(3) : to);
		m.put("buddy_name", buddyName);
		// buddy_role_userid always carries the full to, unlike buddy_id.
		m.put("buddy_role_userid", to);
		m.put("sender_id", String.valueOf(userId));
		m.put("sender_name", name);
		m.put("body", body);
		m.put("type", 1);
		m.put("chat_type", chatType);
		m.put("group_id", groupId);
		service.send(m);
	}

	/** Waits for a message this side received from buddyId (a user id or a task id) with the body; returns its row's chat_type. */
	public int received(long buddyId, String body) throws Exception {
		// A one-element array lets the polling lambda hand the chat_type back to the method.
		int[] chatType = { -1 };
		driver.until(() -> {
			// Rows are filtered by this account's phone, the buddy id as text, the exact body and
			// the inbound flag; try-with-resources closes the cursor on every poll.
			try (Cursor c = driver.app.getContentResolver().query(Ws.MessageTable.CONTENT_URI, null,
					"account_name=? AND buddy_id=? AND body=? AND is_inbound=1",
					new String[] { phone, String.valueOf(buddyId), body }, null)) {
				if (c.moveToFirst()) {
					chatType[0] = c.getInt(c.getColumnIndexOrThrow("chat_type"));
					return true;
				}
				return false;
			}
		}, 5000, phone + " received \"" + body + "\"");
		return chatType[0];
	}

	public void close() {
		service.close();
	}
}
