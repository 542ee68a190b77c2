/*
 * Stands in for the IM server at Consts.IM_SERVER: a WebSocket relay on 127.0.0.1 speaking the wire
 * format documented at the top of com.ralsarex.mobile72.js.im.ChatService. A login frame
 * {"cmd":"login","name","pwd","role"} is checked against the Store (phone, md5 password, identity)
 * and records the connection as that user's chat id ("100"/"300" + user id); a chat frame from a
 * logged-in connection is delivered as seen from each recipient: chat_type 0 to the connections of
 * buddy_role_userid, chat_type 1 to the other members of the class / discussion group buddy_id.
 * start() sets the system property im.server (ChatService.SERVER_PROPERTY) to its ws:// address.
 * push() sends the running relay's connections of a chat id a push frame (the backend's class
 * messages and friend requests).
 */
package com.ralsarex.stub;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public class ImRelay {
	/** The system property the app's ChatService reads the relay's address from. */
	public static final String SERVER_PROPERTY = "im.server";
	/** The path of Consts.IM_SERVER. */
	public static final String PATH = "/im";

	/** connection to the chat id logged in on it */
	private final Map<WebSocket, String> logins = new ConcurrentHashMap<WebSocket, String>();
	private final CountDownLatch started = new CountDownLatch(1);
	private volatile Exception startError;
	private final Server server;
	/** The relay started last and not stopped, which push() sends through. */
	private static volatile ImRelay running;

	private ImRelay(int port) {
		server = new Server(port);
	}

	/** Starts the relay on a free port and sets im.server to its address. */
	public static ImRelay start() throws IOException {
		return start(0);
	}

	/** As start(), on the given port (0: a free one). */
	public static ImRelay start(int port) throws IOException {
		ImRelay relay = new ImRelay(port);
		relay.server.start();
		try {
			relay.started.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("interrupted while starting the IM relay");
		}
		if (relay.startError != null) {
			throw new IOException("IM relay: " + relay.startError.getMessage(), relay.startError);
		}
		System.setProperty(SERVER_PROPERTY, relay.address());
		running = relay;
		return relay;
	}

	public int port() {
		return server.getPort();
	}

	public String address() {
		return "ws://127.0.0.1:" + port() + PATH;
	}

	/** Stops the relay, closing its connections, and takes im.server away again. */
	public void stop() throws InterruptedException {
		if (running == this) {
			running = null;
		}
		if (address().equals(System.getProperty(SERVER_PROPERTY))) {
			System.clearProperty(SERVER_PROPERTY);
		}
		server.stop(1000);
	}

	private class Server extends WebSocketServer {
		Server(int port) {
			super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
			setReuseAddr(true);
		}

		@Override
		public void onStart() {
			started.countDown();
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake) {
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			logins.remove(conn);
		}

		@Override
		public void onError(WebSocket conn, Exception ex) {
			if (conn == null) {
				// the server socket itself failed (e.g. the port is taken)
				startError = ex;
				started.countDown();
			} else {
				System.err.println("[stub IM relay] " + ex);
			}
		}

		@Override
		public void onMessage(WebSocket conn, String text) {
			try {
				JSONObject frame = new JSONObject(text);
				String cmd = frame.optString("cmd");
				if ("login".equals(cmd)) {
					login(conn, frame);
				} else if ("chat".equals(cmd) && logins.containsKey(conn)) {
					relay(logins.get(conn), frame);
				}
			} catch (JSONException e) {
				System.err.println("[stub IM relay] bad frame: " + text);
			} catch (IOException e) {
				System.err.println("[stub IM relay] " + e);
			}
		}
	}

	private void login(WebSocket conn, JSONObject frame) throws IOException {
		Store.User user = Store.current().userByPhone(frame.optString("name"));
		int role = frame.optInt("role");
		if (user == null || !user.passwordMd5.equalsIgnoreCase(frame.optString("pwd")) || !user.has(role)) {
			logins.remove(conn);
			return;
		}
		logins.put(conn, user.roleUserId(role));
	}

	/** Delivers a chat frame from the user with the chat id `from`, as the ChatService comment says. */
	private void relay(String from, JSONObject frame) throws JSONException, IOException {
		JSONObject out = new JSONObject(frame.toString());
		if (frame.optInt("chat_type") == 0) {
			String to = frame.optString("buddy_role_userid");
			out.put("user_id", to);
			out.put("buddy_id", frame.opt("sender_id"));
			out.put("buddy_role_userid", from);
			out.put("buddy_name", frame.optString("sender_name"));
			deliver(to, out);
		} else {
			List<String> members = Store.current().groupMemberIds(frame.optLong("buddy_id"));
			if (!members.contains(from)) {
				return;
			}
			for (String member : members) {
				if (!member.equals(from)) {
					JSONObject copy = new JSONObject(out.toString());
					copy.put("user_id", member);
					deliver(member, copy);
				}
			}
		}
	}

	private void deliver(String chatId, JSONObject frame) {
		String text = frame.toString();
		for (Map.Entry<WebSocket, String> login : logins.entrySet()) {
			if (login.getValue().equals(chatId) && login.getKey().isOpen()) {
				login.getKey().send(text);
			}
		}
	}

	/**
	 * Sends the connections logged in as the chat id (a role user id, "100"/"300" + user id) a push
	 * frame {"cmd":"push","chatid","content","ImMessage":{"sendContents"}} (see ChatService); none
	 * when no relay runs or that user is not connected.
	 */
	public static void push(String chatId, int chatid, String content, JSONObject sendContents) throws JSONException {
		ImRelay relay = running;
		if (relay == null) {
			return;
		}
		JSONObject frame = new JSONObject();
		frame.put("cmd", "push");
		frame.put("chatid", chatid);
		frame.put("content", content);
		frame.put("ImMessage", new JSONObject().put("sendContents", sendContents.toString()));
		relay.deliver(chatId, frame);
	}
}
