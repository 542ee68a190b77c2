/*
 * Describes one sidebar entry, with an icon, a name, an H5 address, a type and an unread
 * indicator, held as private properties with plain getters and setters. There is no parsing.
 * isUnread is an int that starts at 0, while the string properties stay null until set.
 */
package com.ralsarex.mobile72.js.data.http;

import java.io.Serializable;

public class SidebarConfigData implements Serializable {
	private static final long serialVersionUID = 1L;
	private int isUnread;
	private String sIcon;
	private String sName;
	private String sH5Address;
	private String sType;
	
	
	public String getsIcon() {
		return sIcon;
	}

	public void setsIcon(String sIcon) {
		this.sIcon = sIcon;
	}

	public String getsName() {
		return sName;
	}

	public void setsName(String sName) {
		this.sName = sName;
	}

	public String getsH5Address() {
		return sH5Address;
	}

	public void setsH5Address(String sH5Address) {
		this.sH5Address = sH5Address;
	}

	public String getsType() {
		return sType;
	}

	public void setsType(String sType) {
		this.sType = sType;
	}

	public int getIsUnread() {
		return isUnread;
	}

	public void setIsUnread(int isUnread) {
		this.isUnread = isUnread;
	}
	
   
}
