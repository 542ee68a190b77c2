/*
 * Stand-in for VirtualApp's VActivityManager (com.lody.virtual.client.ipc, not served by any
 * registry). The stand-in plug-in host has no sandbox to run a plug-in in, so it hands the launch
 * intent to the system: the plug-in starts only where its package is really installed; otherwise
 * startActivity throws ActivityNotFoundException.
 */
package com.lody.virtual.client.ipc;

import android.content.Intent;

import com.lody.virtual.client.core.VirtualCore;

public class VActivityManager {

	private static final VActivityManager INSTANCE = new VActivityManager();

	private VActivityManager() {
	}

	public static VActivityManager get() {
		return INSTANCE;
	}

	/** Starts the activity of intent for the given user (the stand-in has only user 0). */
	public void startActivity(Intent intent, int userId) {
		Intent launch = new Intent(intent);
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		VirtualCore.get().getContext().startActivity(launch);
	}
}
