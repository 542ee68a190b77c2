/*
 * Plain holder of one form field; its two constructors make value either a String or a File, which
 * WDJsonObjectMultipartRequest tells apart with instanceof.
 */
package com.ralsarex.mobile72.js.http;

import java.io.File;

/**
 * WDJsonObjectMultipartRequest 的一个表单项：type 1 文字，type 2 文件（value 为 File；没有文件时为 ""）
 */
public class ParamItem {
	public String key;
	public Object value;
	public int type;

	public ParamItem(String key, String value, int type) {
		this.key = key;
		this.value = value;
		this.type = type;
	}

	public ParamItem(String key, File value, int type) {
		this.key = key;
		this.value = value;
		this.type = type;
	}
}
