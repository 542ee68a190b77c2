/*
 * Fetches the running app's own PackageInfo with no extra flags; if the package manager cannot
 * find the package, it logs the error and returns null.
 */
package com.ralsarex.lib.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 手机/客户端信息
 */
public class MoblieUtils {

	/**
	 * 当前应用的包信息，取不到时返回 null
	 */
	public static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.e("getPackageInfo: " + e.getMessage());
			return null;
		}
	}
}
