/*
 * Stands in for the backend's API layer at http://service.example/educloud2/api/k12/...: one
 * handler per endpoint, keyed by the last segment of the request path (the Consts URL's name, e.g.
 * "login", "loginInfo", "appInterfaceInfoConfigurable"). An endpoint that needs a signed-in user
 * is answered ret -10000 when the token in extend is unknown or has ended. Answers are JSON objects
 * {"ret":0,"msg":"...","data":...}, ret non-zero with a msg for errors (StatusUtils.handleStatus
 * shows the msg).
 */
package com.ralsarex.stub;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class Api {
	/** ret of a request whose token is unknown or has ended (WDJsonObjectRequest shows the dialog). */
	public static final int RET_TOKEN = -10000;
	/** ret of a refused request. */
	public static final int RET_FAIL = 1;

	/** One endpoint. */
	public interface Endpoint {
		JSONObject handle(Call call) throws Exception;
	}

	/** A refused request: answered with its ret and msg. */
	public static class Failure extends RuntimeException {
		private static final long serialVersionUID = 1L;
		public final int ret;

		public Failure(int ret, String msg) {
			super(msg);
			this.ret = ret;
		}

		public Failure(String msg) {
			this(RET_FAIL, msg);
		}
	}

	/** What an endpoint works with: the store, the request's parameters and its session. */
	public static class Call {
		public final Store store;
		public final Envelope envelope;
		/** The session of the token in extend; null for endpoints that need none. */
		public final Store.Session session;
		/** The file parts of a multipart request, by field name; empty for a form request. */
		public final Map<String, Upload> uploads;

		Call(Store store, Envelope envelope, Store.Session session, Map<String, Upload> uploads) {
			this.store = store;
			this.envelope = envelope;
			this.session = session;
			this.uploads = uploads;
		}

		/** A parameter of secretStr, "" when absent. */
		public String param(String name) {
			return envelope.params.optString(name, "");
		}

		/** A parameter that must be given. */
		public String required(String name) {
			String value = param(name);
			if (value.isEmpty()) {
				throw new Failure("缺少参数 " + name);
			}
			return value;
		}

		public int intParam(String name) {
			try {
				return Integer.parseInt(required(name).trim());
			} catch (NumberFormatException e) {
				throw new Failure("参数 " + name + " 无效");
			}
		}

		public Store.User user() {
			return session.user;
		}
	}

	private static class Entry {
		final boolean needAuth;
		final Endpoint endpoint;

		Entry(boolean needAuth, Endpoint endpoint) {
			this.needAuth = needAuth;
			this.endpoint = endpoint;
		}
	}

	private final Map<String, Entry> endpoints = new LinkedHashMap<String, Entry>();
	private final Store store;

	public Api(Store store) {
		this.store = store;
	}

	/** Adds an endpoint under the last segment of its path; needAuth: it needs a signed-in user. */
	public void add(String name, boolean needAuth, Endpoint endpoint) {
		endpoints.put(name, new Entry(needAuth, endpoint));
	}

	public boolean has(String name) {
		return endpoints.containsKey(name);
	}

	/** A file part of a multipart request: the file's name and bytes. */
	public static class Upload {
		public final String fileName;
		public final byte[] bytes;

		public Upload(String fileName, byte[] bytes) {
			this.fileName = fileName;
			this.bytes = bytes;
		}
	}

	/** The answer of the endpoint to a request body. */
	public JSONObject answer(String name, String body) {
		return answer(name, body, new LinkedHashMap<String, Upload>());
	}

	/** The answer of the endpoint to a request: its form fields as a body, and its file parts. */
	public JSONObject answer(String name, String body, Map<String, Upload> uploads) {
		try {
			Entry entry = endpoints.get(name);
			Envelope envelope = Envelope.open(body);
			Store.Session session = null;
			if (entry.needAuth) {
				session = store.session(envelope.token);
				if (session == null) {
					return fail(RET_TOKEN, "登录已失效，请重新登录");
				}
			}
			return entry.endpoint.handle(new Call(store, envelope, session, uploads));
		} catch (Failure f) {
			return fail(f.ret, f.getMessage());
		} catch (IllegalArgumentException e) {
			return fail(-1, e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			return fail(-1, "服务器内部错误");
		}
	}

	public static JSONObject ok(String msg) {
		JSONObject answer = new JSONObject();
		try {
			answer.put("ret", 0);
			answer.put("msg", msg);
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
		return answer;
	}

	public static JSONObject ok(String msg, Object data) {
		JSONObject answer = ok(msg);
		try {
			answer.put("data", data);
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
		return answer;
	}

	public static JSONObject fail(int ret, String msg) {
		JSONObject answer = new JSONObject();
		try {
			answer.put("ret", ret);
			answer.put("msg", msg);
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
		return answer;
	}
}
