/*
 * Builds a request signature from a form's fields by sorting them, joining them as key=value pairs
 * and hashing the result with Utilities.md5.
 */
package com.ralsarex.mobile72.js.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 接口签名
 */
public class C {
	/** 签名密钥，拼在待签串末尾，服务端用同一值校验 */
	public static final String SIG_KEY = "k12sz_sig_key";

	/**
	 * sig = md5( k1=v1&k2=v2&...&kn=vn&key=SIG_KEY )，32位小写十六进制。
	 * 参与的是表单里除 sig 外、值不为 null 的全部字段（原值，未 URL 编码），按字段名升序排列。
	 */
	public static String getSig(HashMap<String, String> params) {
		List<String> keys = new ArrayList<String>(params.keySet());
		// Keys sort in String order, so uppercase names come before lowercase ones, and a null key
		// makes the sort throw. Example: a=1, b=2, sig=x and c=null give "a=1&b=2&key=" followed
		// by SIG_KEY.
		Collections.sort(keys);
		StringBuilder sb = new StringBuilder();
		for (String key : keys) {
			String value = params.get(key);
			if ("sig".equals(key) || value == null) {
				continue;
			}
			sb.append(key).append('=').append(value).append('&');
		}
		sb.append("key=").append(SIG_KEY);
		return Utilities.md5(sb.toString());
	}
}
