/*
 * Splits the ParamItem list in two. The text fields go to WDJsonObjectRequest, which turns them
 * into its packet fields. The File items are kept here. When the body is built, encodeParameters
 * receives those packet fields and writes each as a text part, then appends every kept file as a
 * file part and the closing boundary. The content type returned by getBodyContentType carries the
 * same boundary, so the two must stay in step.
 */
package com.ralsarex.mobile72.js.http;

import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 带文件的上传请求（multipart/form-data）。文字项和 WDJsonObjectRequest 一样组成加密报文
 * （commandtype、extend、origin、secretVersion、secretStr、sig，各为一个文字段），
 * 文件项（ParamItem type 2 且值为 File）以各自的 key 作为文件段上传。返回的解密与登录失效处理同 WDJsonObjectRequest。
 */
public class WDJsonObjectMultipartRequest extends WDJsonObjectRequest {
	private static final String LINE_END = "\r\n";
	/**
	 * The timestamp makes the boundary differ per request; each part opens with "--" plus the
	 * boundary, and the body ends with "--", the boundary, "--".
	 */
	private final String boundary = "----WDFormBoundary" + System.currentTimeMillis();
	private final List<ParamItem> fileItems = new ArrayList<ParamItem>();

	public WDJsonObjectMultipartRequest(String requset_url, int method, List<ParamItem> params, boolean needAuth,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// The superclass only ever sees the text fields. The files go into fileItems, which is
		// filled after super returns, so the body must not be built during construction.
		super(requset_url, method, textParams(params), needAuth, listener, errorListener);
		for (ParamItem item : params) {
			// A type 2 item counts as a file only when its value is a File; textParams uses the
			// same test, so every item lands in exactly one of the two sets.
			if (item.type == 2 && item.value instanceof File) {
				fileItems.add(item);
			}
		}
	}

	/**
	 * 除文件外的各项（文件项没有文件时按其文字值）
	 */
	private static HashMap<String, String> textParams(List<ParamItem> params) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (ParamItem item : params) {
			if (!(item.type == 2 && item.value instanceof File)) {
				map.put(item.key, item.value == null ? null : item.value.toString());
			}
		}
		return map;
	}

	@Override
	public String getBodyContentType() {
		return "multipart/form-data; boundary=" + boundary;
	}

	/**
	 * getBody 以报文各字段调用：写成 multipart 的文字段，后接文件段
	 */
	@Override
	protected byte[] encodeParameters(Map<String, String> params, String paramsEncoding) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// A field whose value is null gets no part at all.
				if (entry.getValue() == null) {
					continue;
				}
				// For a field sig with value abc this writes the boundary line, a
				// Content-Disposition with name="sig", a text/plain Content-Type with the
				// encoding, a blank line, then abc and CRLF.
				out.write(("--" + boundary + LINE_END
						+ "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END
						+ "Content-Type: text/plain; charset=" + paramsEncoding + LINE_END
						+ LINE_END).getBytes(paramsEncoding));
				out.write(entry.getValue().getBytes(paramsEncoding));
				out.write(LINE_END.getBytes(paramsEncoding));
			}
			for (ParamItem item : fileItems) {
				File file = (File) item.value;
				// The type is guessed from the file extension, e.g. a.jpg gives image/jpeg; an
				// unknown extension falls back to application/octet-stream.
				String contentType = URLConnection.guessContentTypeFromName(file.getName());
				if (contentType == null) {
					contentType = "application/octet-stream";
				}
				out.write(("--" + boundary + LINE_END
						+ "Content-Disposition: form-data; name=\"" + item.key + "\"; filename=\"" + file.getName()
						+ "\"" + LINE_END
						+ "Content-Type: " + contentType + LINE_END
						+ LINE_END).getBytes(paramsEncoding));
				// The file is copied in 4 KB chunks into memory, so the whole file ends up in the
				// returned byte array.
				InputStream in = new FileInputStream(file);
				try {
					byte[] buffer = new byte[4096];
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				} finally {
					in.close();
				}
				out.write(LINE_END.getBytes(paramsEncoding));
			}
			out.write(("--" + boundary + "--" + LINE_END).getBytes(paramsEncoding));
		} catch (IOException e) {
			// An IOException, such as from an unreadable file, is rethrown unchecked, so building
			// the body fails instead of yielding a truncated one.
			throw new RuntimeException("multipart body: " + e.getMessage(), e);
		}
		return out.toByteArray();
	}
}
