/*
 * Stand-in for VirtualApp's VirtualCore (com.lody.virtual.client.core, not served by any
 * registry), the plug-in host that runs downloaded plug-in apks. The stand-in runs nothing itself:
 * it records each installed plug-in (package name -> apk path) in the shared preferences file
 * "virtual_core", answers whether a package is installed, and builds its launch intent, which
 * VActivityManager hands to the system.
 * The host starts with the application: isStartup() is true once the application exists.
 */
package com.lody.virtual.client.core;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.lody.virtual.helper.proto.InstallResult;

import java.io.File;

public class VirtualCore {

	private static final String PREFS = "virtual_core";

	private static final VirtualCore INSTANCE = new VirtualCore();

	private VirtualCore() {
	}

	public static VirtualCore get() {
		return INSTANCE;
	}

	/** True once the application (and so the host) is running. */
	public boolean isStartup() {
		return ActivityThread.currentApplication() != null;
	}

	/** The application the host runs in. */
	public Context getContext() {
		Context app = ActivityThread.currentApplication();
		if (app == null) {
			throw new IllegalStateException("plug-in host not started");
		}
		return app;
	}

	private SharedPreferences installed() {
		return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Installs the plug-in apk at apkPath, replacing an earlier install of the same package. The
	 * apk is used where it lies, not copied (the callers pass flags 34 for that). The package name
	 * is read from the apk; when the apk cannot be read it is taken from the file name, which the
	 * downloads give as "<package>_v<version>.apk".
	 */
	public InstallResult installApp(String apkPath, int flags) {
		// flags is never read in this stub, so every call just records the apk path; VirtualApp's
		// own install reads flags as its install strategy.
		File apk = new File(apkPath);
		if (!apk.isFile()) {
			throw new IllegalArgumentException("no apk at " + apkPath);
		}
		String packageName = null;
		PackageInfo info = getContext().getPackageManager().getPackageArchiveInfo(apkPath, 0);
		if (info != null) {
			packageName = info.packageName;
		}
		if (packageName == null) {
			packageName = apk.getName();
			if (packageName.toLowerCase().endsWith(".apk")) {
				packageName = packageName.substring(0, packageName.length() - 4);
			}
			int version = packageName.lastIndexOf("_v");
			if (version > 0) {
				packageName = packageName.substring(0, version);
			}
		}
		installed().edit().putString(packageName, apk.getAbsolutePath()).commit();
		return new InstallResult(packageName);
	}

	public boolean isAppInstalled(String packageName) {
		String apkPath = installed().getString(packageName, null);
		return apkPath != null && new File(apkPath).isFile();
	}

	/**
	 * The intent that opens the installed plug-in's launcher screen, for the given user (the
	 * stand-in has only user 0); null when the package is not installed.
	 */
	public Intent getLaunchIntent(String packageName, int userId) {
		if (!isAppInstalled(packageName)) {
			return null;
		}
		// userId is ignored and only the package is set, so the system chooses the launcher
		// activity; VirtualApp's own getLaunchIntent resolves that activity for the user and names
		// its class.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setPackage(packageName);
		return intent;
	}
}
