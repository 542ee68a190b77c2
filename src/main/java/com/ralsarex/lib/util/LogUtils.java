/*
 * A thin wrapper over android.util.Log with one fixed tag and a global DEBUG switch that each
 * method checks before writing.
 */
package com.ralsarex.lib.util;

import android.util.Log;

/**
 * 日志工具：统一的TAG，DEBUG 为 false 时不输出。
 * showLongTextI 把超过 logcat 单条上限的长文本（如接口返回）分段输出。
 */
public class LogUtils {
	private static final String TAG = "ralsarex";
	/**
	 * The field is public and not final, so any code can turn all output off at run time.
	 */
	public static boolean DEBUG = true;
	/** logcat 单条日志的安全长度 */
	private static final int MAX_LENGTH = 3000;

	public static void d(String msg) {
		if (DEBUG) Log.d(TAG, String.valueOf(msg));
	}

	public static void i(String msg) {
		if (DEBUG) Log.i(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		if (DEBUG) Log.e(TAG, String.valueOf(msg));
	}

	/**
	 * 长文本按 MAX_LENGTH 分段以 info 级别输出
	 */
	public static void showLongTextI(String msg) {
		if (!DEBUG) return;
		String text = String.valueOf(msg);
		// Chunks are [start, start+3000), with the last one clipped to the length: 7000 characters
		// print as 3000, 3000 and 1000. An empty string prints nothing, and null prints the text
		// null.
		for (int start = 0; start < text.length(); start += MAX_LENGTH) {
			Log.i(TAG, text.substring(start, Math.min(text.length(), start + MAX_LENGTH)));
		}
	}
}
