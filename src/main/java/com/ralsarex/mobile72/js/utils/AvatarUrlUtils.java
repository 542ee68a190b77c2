/*
 * Both lookups return an empty string, whatever user or class id is passed.
 */
package com.ralsarex.mobile72.js.utils;

public class AvatarUrlUtils {
	
	public static String getAvatarUrl(long userid) {
		return "";
	}
		 
	
	public static String getGroupUrl(long classId) {
		return "";
	}
		
}
