/*
 * Holds tab bar titles for slots one, two and four only, as serializable properties with plain
 * getters and setters. Unlike the four-title configuration class, it has no third-slot title, and
 * titles that are never set stay null.
 */
package com.ralsarex.mobile72.js.data.http;

import java.io.Serializable;

public class SkinInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String tabBarOneTitle;
	private String tabBarTwoTitle;
	private String tabBarFourTitle;
	public String getTabBarOneTitle() {
		return tabBarOneTitle;
	}
	public void setTabBarOneTitle(String tabBarOneTitle) {
		this.tabBarOneTitle = tabBarOneTitle;
	}
	public String getTabBarTwoTitle() {
		return tabBarTwoTitle;
	}
	public void setTabBarTwoTitle(String tabBarTwoTitle) {
		this.tabBarTwoTitle = tabBarTwoTitle;
	}
	public String getTabBarFourTitle() {
		return tabBarFourTitle;
	}
	public void setTabBarFourTitle(String tabBarFourTitle) {
		this.tabBarFourTitle = tabBarFourTitle;
	}
	
   
}
