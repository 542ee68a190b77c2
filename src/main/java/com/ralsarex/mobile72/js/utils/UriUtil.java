package com.ralsarex.mobile72.js.utils;

import android.content.Context;
import android.net.Uri;

import com.ralsarex.lib.util.FileUtils;

/**
 * 选图返回的 Uri 转文件路径（实现见 com.ralsarex.lib.util.FileUtils.getPath）
 */
public class UriUtil {

	public static String getPathFromUri(Context context, Uri uri) {
		return FileUtils.getPath(context, uri);
	}
}
