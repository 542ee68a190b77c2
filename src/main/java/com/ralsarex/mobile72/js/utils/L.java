/*
 * Forwards error and info messages to LogUtils while FLAG is true, joining the tag directly to the
 * text, so e("x") logs "XKZx".
 */
package com.ralsarex.mobile72.js.utils;

import com.ralsarex.lib.util.LogUtils;

public class L {
	static String TAG="XKZ";
	static Boolean FLAG=true;
	
	public static void e(String text) {
		if(FLAG) LogUtils.e(TAG+text);
	}

	public static void e(String tag,String text) {
		if(FLAG) LogUtils.e(tag+text);
	}

	public static void i(String text) {
		if(FLAG) LogUtils.i(TAG+text);
	}

	public static void i(String tag,String text) {
		if(FLAG) LogUtils.i(tag+text);
	}

}
