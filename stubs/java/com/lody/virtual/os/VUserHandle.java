/*
 * Stand-in for VirtualApp's VUserHandle (com.lody.virtual.os, not served by any registry): the
 * stand-in plug-in host runs its plug-ins for a single user, user 0.
 */
package com.lody.virtual.os;

public class VUserHandle {

	/** The one user of the stand-in host. */
	public static final int USER_OWNER = 0;

	private VUserHandle() {
	}

	public static int myUserId() {
		// Always 0 in this stub; VirtualApp's myUserId works out the user from the calling
		// process's virtual uid.
		return USER_OWNER;
	}
}
