/*
 * Stands in for the app's backend hosts, service.example (the API under /educloud2/api/k12/ and
 * the files under /files/), fb.service.example and nps.service.example (the CMCC feedback / NPS
 * posts): one HTTP server on 127.0.0.1 that the app reaches through the JVM's proxy setting
 * (http.proxyHost / http.proxyPort), so requests arrive with absolute URIs and their Host header;
 * it dispatches by host and path. Works on the Store loaded from the seed file.
 */
package com.ralsarex.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

public class BackendServer {
	public static final String HOST = "service.example";
	public static final String FEEDBACK_HOST = "fb.service.example";
	public static final String NPS_HOST = "nps.service.example";
	/** Path of the API endpoints on HOST (Consts.SERVER_URL_NEW); the endpoint is the last segment. */
	public static final String API_PATH = "/educloud2/api/k12";

	private static volatile BackendServer running;

	private final HttpServer server;
	private final ExecutorService executor;
	private final Store store;
	private final Api api;

	private BackendServer(Store store, int port) throws IOException {
		this.store = store;
		this.api = new Api(store);
		SignInEndpoints.register(api);
		WebEndpoints.register(api);
		ClassEndpoints.register(api);
		JxhdEndpoints.register(api);
		SocialEndpoints.register(api);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
	}

	/**
	 * Starts a server on a free port with a store freshly loaded from the seed file, and points
	 * the JVM's HTTP proxy setting at it.
	 */
	public static BackendServer start() throws IOException {
		return start(0);
	}

	/** As start(), on the given port (0: a free one). */
	public static BackendServer start(int port) throws IOException {
		BackendServer backend = new BackendServer(Store.reload(), port);
		backend.server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(backend.port()));
		// the default non-proxy hosts (localhost, 127.*) stay direct; the service hosts go through
		System.clearProperty("http.nonProxyHosts");
		running = backend;
		return backend;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public Store store() {
		return store;
	}

	/** Stops the server and takes the proxy setting away again. */
	public void stop() {
		server.stop(0);
		executor.shutdownNow();
		if (String.valueOf(port()).equals(System.getProperty("http.proxyPort"))) {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		if (running == this) {
			running = null;
		}
	}

	/** The last SMS code the running server sent to the phone (printed too), or null. */
	public static String lastSmsCode(String phone) {
		BackendServer backend = running;
		return backend == null ? null : backend.store.lastSmsCode(phone);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			URI uri = exchange.getRequestURI();
			String host = uri.getHost();
			if (host == null) {
				host = exchange.getRequestHeaders().getFirst("Host");
			}
			if (host != null && host.indexOf(':') >= 0) {
				host = host.substring(0, host.indexOf(':'));
			}
			String path = uri.getPath() == null ? "" : uri.getPath();
			String method = exchange.getRequestMethod();
			if (HOST.equalsIgnoreCase(host)) {
				if (WebEndpoints.serves(path)) {
					WebEndpoints.Page page = WebEndpoints.page(store, method, uri, bytes(exchange));
					if (page != null) {
						send(exchange, 200, page.contentType, page.bytes);
						return;
					}
				} else if (path.startsWith(API_PATH) && "POST".equals(method)) {
					String name = path.substring(path.lastIndexOf('/') + 1);
					if (api.has(name)) {
						String type = exchange.getRequestHeaders().getFirst("Content-Type");
						Map<String, Api.Upload> uploads = new LinkedHashMap<String, Api.Upload>();
						String body = type != null && type.startsWith("multipart/form-data")
								? multipart(exchange, type, uploads) : body(exchange);
						String answer = Envelope.seal(api.answer(name, body, uploads));
						send(exchange, 200, "text/plain; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
						return;
					}
				} else if (path.startsWith(StaticFiles.PREFIX) && "GET".equals(method)) {
					byte[] file = store.upload(path.substring(StaticFiles.PREFIX.length()));
					if (file == null) {
						file = StaticFiles.read(store.filesDir, path);
					}
					if (file != null) {
						send(exchange, 200, StaticFiles.contentType(path), file);
						return;
					}
				}
			} else if (FEEDBACK_HOST.equalsIgnoreCase(host) && path.equals("/feedback/report")
					&& "POST".equals(method)) {
				sendJson(exchange, CmccFeedback.feedback(body(exchange)));
				return;
			} else if (NPS_HOST.equalsIgnoreCase(host) && path.equals("/advice/nps") && "POST".equals(method)) {
				String query = uri.getQuery();
				boolean satisfaction = query != null && query.contains("satisfaction=1");
				sendJson(exchange, CmccFeedback.nps(body(exchange), satisfaction));
				return;
			}
			System.out.println("[stub] 404 " + method + " " + host + path);
			send(exchange, 404, "text/plain; charset=utf-8",
					("no such resource: " + method + " " + host + path).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private static String body(HttpExchange exchange) throws IOException {
		return new String(bytes(exchange), StandardCharsets.UTF_8);
	}

	private static byte[] bytes(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * A multipart/form-data request: its text parts as a form body (URL-encoded, as Envelope reads
	 * it), its file parts into uploads.
	 */
	private static String multipart(HttpExchange exchange, String contentType, Map<String, Api.Upload> uploads)
			throws IOException {
		byte[] data = exchange.getRequestBody().readAllBytes();
		byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).trim())
				.getBytes(StandardCharsets.ISO_8859_1);
		StringBuilder form = new StringBuilder();
		int at = indexOf(data, boundary, 0);
		while (at >= 0) {
			int start = at + boundary.length + 2;
			int next = indexOf(data, boundary, start);
			if (next < 0) {
				break;
			}
			int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String headers = new String(data, start, headersEnd - start, StandardCharsets.UTF_8);
			byte[] content = java.util.Arrays.copyOfRange(data, headersEnd + 4, next - 2);
			String name = headerParam(headers, "name");
			String fileName = headerParam(headers, "filename");
			if (fileName != null) {
				uploads.put(name, new Api.Upload(fileName, content));
			} else if (name != null) {
				form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(name, StandardCharsets.UTF_8))
						.append('=').append(URLEncoder.encode(new String(content, StandardCharsets.UTF_8),
								StandardCharsets.UTF_8));
			}
			at = next;
		}
		return form.toString();
	}

	private static String headerParam(String headers, String param) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + param + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
			int k = 0;
			while (k < part.length && data[i + k] == part[k]) {
				k++;
			}
			if (k == part.length) {
				return i;
			}
		}
		return -1;
	}

	private static void sendJson(HttpExchange exchange, JSONObject answer) throws IOException {
		send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}
}
