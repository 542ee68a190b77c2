/*
 * A serializable base for JavaScript interface classes, holding a name defaulting to "injs", an
 * Android context and a WebView.
 */
package com.ralsarex.mobile72.js.javascript;

import android.content.Context;
import android.webkit.WebView;

import java.io.Serializable;

/**
 * js接口基类
 */
public class BaseJavaScript implements Serializable {
	protected static final long serialVersionUID = 1L;
	public String name = "injs";
	public Context context;
	public WebView mWebView;
}
