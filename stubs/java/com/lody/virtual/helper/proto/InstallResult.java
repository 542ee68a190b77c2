/*
 * Stand-in for VirtualApp's InstallResult (com.lody.virtual.helper.proto, not served by any
 * registry): what the stand-in plug-in host answers to installApp.
 */
package com.lody.virtual.helper.proto;

public class InstallResult {

	/** Package name of the installed plug-in. */
	public String packageName;

	public InstallResult(String packageName) {
		this.packageName = packageName;
	}
}
