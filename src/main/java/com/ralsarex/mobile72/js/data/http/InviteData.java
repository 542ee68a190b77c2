/*
 * Builds invitation share text from a template and a URL, either from its own two properties or
 * from values passed to the static helper.
 */
package com.ralsarex.mobile72.js.data.http;

import com.ralsarex.mobile72.js.utils.StringUtils;

import java.io.Serializable;

public class InviteData implements Serializable {
	private static final long serialVersionUID = 1L;
	private String inviteFInfo;
	private String inviteFUrl;
	
	public String getInviteFInfo() {
		return inviteFInfo;
	}
	public void setInviteFInfo(String inviteFInfo) {
		this.inviteFInfo = inviteFInfo;
	}
	public String getInviteFUrl() {
		return inviteFUrl;
	}
	public void setInviteFUrl(String inviteFUrl) {
		this.inviteFUrl = inviteFUrl;
	}
	public String getInfo(){
		if(!StringUtils.isEmpty(inviteFInfo) && !StringUtils.isEmpty(inviteFUrl)){
			return inviteFInfo.replace("@inviteFInfo", inviteFUrl.trim());	
		}else if(StringUtils.isEmpty(inviteFInfo) && !StringUtils.isEmpty(inviteFUrl)){
			return inviteFUrl.trim();
		}
		return "";
	}
	
	public static String getInfo(String info, String url){
		if(!StringUtils.isEmpty(info) && !StringUtils.isEmpty(url)){
			return info.replace("@inviteFInfo", url).trim();	
		}else if(StringUtils.isEmpty(info) && !StringUtils.isEmpty(url)){
			return url.trim();
		}
		return "";
	}
   
}
