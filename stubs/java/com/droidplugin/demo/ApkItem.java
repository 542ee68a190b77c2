/*
 * Stand-in for DroidPlugin's demo ApkItem (com.droidplugin.demo, not served by any registry): one
 * plug-in apk found on storage, with its display title, its package info and its file path.
 */
package com.droidplugin.demo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class ApkItem {

	/** The apk's application label, or its package name when the apk names no label. */
	public CharSequence title;
	public PackageInfo packageInfo;
	public String apkfile;

	public ApkItem(Context context, PackageInfo info, String path) {
		packageInfo = info;
		apkfile = path;
		// Unlike DroidPlugin's demo ApkItem, which also loads the apk's icon and version name and
		// code, this stub fills in only the title.
		title = info.packageName;
		ApplicationInfo app = info.applicationInfo;
		if (app != null) {
			// An archive's ApplicationInfo does not know where its apk is; its resources (and so
			// its label) are read from there.
			app.sourceDir = path;
			app.publicSourceDir = path;
			PackageManager pm = context.getPackageManager();
			CharSequence label = pm.getApplicationLabel(app);
			if (label != null && label.length() > 0) {
				title = label;
			}
		}
	}
}
