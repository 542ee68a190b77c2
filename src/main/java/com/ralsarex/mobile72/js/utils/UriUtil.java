/*
 * Path lookup is handed entirely to FileUtils.getPath; isSameHost parses both strings with Uri and
 * compares only their host parts.
 */
package com.ralsarex.mobile72.js.utils;

import android.content.Context;
import android.net.Uri;

import com.ralsarex.lib.util.FileUtils;

/**
 * 选图返回的 Uri 转文件路径（实现见 com.ralsarex.lib.util.FileUtils.getPath），及两个网址是否同一主机
 */
public class UriUtil {

	public static String getPathFromUri(Context context, Uri uri) {
		return FileUtils.getPath(context, uri);
	}

	/** url 有主机，且 other 的主机与它相同（不分大小写） */
	public static boolean isSameHost(String url, String other) {
		if (url == null) return false;
		String host = Uri.parse(url).getHost();
		// Case is ignored and only the host counts, so hosts Example.com and example.com match
		// even with different schemes, ports or paths; a null host on either side yields false.
		return host != null && host.equalsIgnoreCase(Uri.parse(other).getHost());
	}
}
