/*
 * Null and blank checks on strings, with special handling of the text "null".
 */
package com.ralsarex.mobile72.js.utils;

import com.belvilor.videodemo.Utils.StringUtil;

/**
 * 字符串判断
 */
public class StringUtils {

	/**
	 * null、空串或只有空白时为 true
	 */
	public static boolean isEmpty(String str) {
		// trim removes every character up to the space character, so a string of only tabs or
		// newlines counts as empty.
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 同 isEmpty，另外把文本 "null"（服务端空值）也当作空
	 */
	public static boolean isEmptyOrNull(String str) {
		// The result comes entirely from StringUtil.isEmpty.
		return StringUtil.isEmpty(str);
	}

	/**
	 * str 为 null 或文本 "null" 时返回 defaultStr，否则原样返回
	 */
	public static String excludeNull(String str, String defaultStr) {
		// Only the exact lowercase "null" matches; "" and "NULL" are returned as given.
		if (str == null || "null".equals(str)) {
			return defaultStr;
		}
		return str;
	}
}
