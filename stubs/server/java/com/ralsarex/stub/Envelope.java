/*
 * Stands in for the backend's side of the app's request envelope (the app's side is
 * com.ralsarex.mobile72.js.http.WDJsonObjectRequest with utils.Des3 and utils.C): the form fields
 * commandtype, extend, origin, secretVersion, secretStr and sig; secretStr and extend are 3DES
 * text, sig the md5 signature over the sorted fields; answers go back as 3DES text of the JSON.
 * Written with plain JDK code (javax.crypto, java.util.Base64, MessageDigest), the same algorithm
 * and key values as the app's Des3 and C.
 */
package com.ralsarex.stub;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONObject;

public class Envelope {
	/** 3DES key (24 bytes) and IV (8 bytes), the values of the app's Des3. */
	static final String SECRET_KEY = "ralsarex#k12#mobile72#sz";
	static final String IV = "k12sz_iv";
	/** Signature key, the value of the app's C.SIG_KEY. */
	static final String SIG_KEY = "k12sz_sig_key";

	/** The decrypted secretStr: the endpoint's own parameters. */
	public final JSONObject params;
	/** The token part of the decrypted extend ("token,time,random"); "" when the request has none. */
	public final String token;

	private Envelope(JSONObject params, String token) {
		this.params = params;
		this.token = token;
	}

	/**
	 * Reads a request body: checks sig and decrypts secretStr and extend. Throws
	 * IllegalArgumentException with the reason when the envelope is not valid.
	 */
	public static Envelope open(String body) {
		Map<String, String> form = parseForm(body);
		String sig = form.get("sig");
		if (sig == null || !sig.equalsIgnoreCase(sign(form))) {
			throw new IllegalArgumentException("签名错误");
		}
		JSONObject params;
		String extend;
		try {
			String secretStr = form.get("secretStr");
			params = secretStr == null ? new JSONObject() : new JSONObject(decode(secretStr));
			extend = form.get("extend") == null ? "" : decode(form.get("extend"));
		} catch (Exception e) {
			throw new IllegalArgumentException("报文解密失败");
		}
		int comma = extend.indexOf(',');
		String token = comma < 0 ? extend : extend.substring(0, comma);
		return new Envelope(params, token);
	}

	/** application/x-www-form-urlencoded body to its fields, in order, values URL-decoded (UTF-8). */
	public static Map<String, String> parseForm(String body) {
		Map<String, String> form = new LinkedHashMap<String, String>();
		if (body == null || body.isEmpty()) {
			return form;
		}
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
					URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return form;
	}

	/** md5( k1=v1&...&kn=vn&key=SIG_KEY ) over the fields but sig with a value, sorted by name. */
	public static String sign(Map<String, String> fields) {
		List<String> keys = new ArrayList<String>(fields.keySet());
		Collections.sort(keys);
		StringBuilder sb = new StringBuilder();
		for (String key : keys) {
			String value = fields.get(key);
			if ("sig".equals(key) || value == null) {
				continue;
			}
			sb.append(key).append('=').append(value).append('&');
		}
		sb.append("key=").append(SIG_KEY);
		return md5(sb.toString());
	}

	/** The answer body: 3DES of the JSON text, Base64 without line breaks. */
	public static String seal(JSONObject answer) {
		try {
			return encode(answer.toString());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String encode(String plainText) throws Exception {
		Cipher cipher = cipher(Cipher.ENCRYPT_MODE);
		return Base64.getEncoder().encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decode(String encryptText) throws Exception {
		Cipher cipher = cipher(Cipher.DECRYPT_MODE);
		byte[] data = Base64.getMimeDecoder().decode(encryptText.trim());
		return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode) throws Exception {
		DESedeKeySpec spec = new DESedeKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("desede").generateSecret(spec),
				new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
		return cipher;
	}

	/** Lowercase hex MD5 of the UTF-8 bytes. */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
