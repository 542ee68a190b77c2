/*
 * Carries the titles for four tab bar slots as plain serializable properties with getters and
 * setters. It does no parsing, checking or defaulting of its own, so each title is stored exactly
 * as given, and a title that was never set reads back as null.
 */
package com.ralsarex.mobile72.js.data.http;

import java.io.Serializable;

public class AppInterfaceInfoConfigurable implements Serializable{
	private static final long serialVersionUID = 1L;
    private String tabBarOneTitle;
    private String tabBarTwoTitle;
    private String tabBarThreeTitle;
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
	public String getTabBarThreeTitle() {
		return tabBarThreeTitle;
	}
	public void setTabBarThreeTitle(String tabBarThreeTitle) {
		this.tabBarThreeTitle = tabBarThreeTitle;
	}
	public String getTabBarFourTitle() {
		return tabBarFourTitle;
	}
	public void setTabBarFourTitle(String tabBarFourTitle) {
		this.tabBarFourTitle = tabBarFourTitle;
	}
   
}
