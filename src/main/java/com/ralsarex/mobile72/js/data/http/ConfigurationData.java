/*
 * Holds one configurable entry (id, name, picture, address, type, a monitor parameter and a
 * red-dot flag) as private strings with getters and setters and no parsing logic. Nothing here
 * checks or defaults any field, so a property that was never set stays null.
 */
package com.ralsarex.mobile72.js.data.http;

import java.io.Serializable;

public class ConfigurationData implements Serializable {
	private static final long serialVersionUID = 1L;
	private String configurationId;
	private String configurationName;
	private String configurationPic;
	private String configurationAddress;
	private String configurationType;
	private String confmonitorParam;
	private String configIsShowRedDot;
	
	public String getConfigurationId() {
		return configurationId;
	}
	public void setConfigurationId(String configurationId) {
		this.configurationId = configurationId;
	}
	public String getConfigurationName() {
		return configurationName;
	}
	public void setConfigurationName(String configurationName) {
		this.configurationName = configurationName;
	}
	public String getConfigurationPic() {
		return configurationPic;
	}
	public void setConfigurationPic(String configurationPic) {
		this.configurationPic = configurationPic;
	}
	public String getConfigurationAddress() {
		return configurationAddress;
	}
	public void setConfigurationAddress(String configurationAddress) {
		this.configurationAddress = configurationAddress;
	}
	public String getConfigurationType() {
		return configurationType;
	}
	public void setConfigurationType(String configurationType) {
		this.configurationType = configurationType;
	}
	public String getConfmonitorParam() {
		return confmonitorParam;
	}
	public void setConfmonitorParam(String confmonitorParam) {
		this.confmonitorParam = confmonitorParam;
	}
	/**
	 * Returns the raw text; reading it as shown or hidden is left to the caller.
	 */
	public String getConfigIsShowRedDot() {
		return configIsShowRedDot;
	}
	public void setConfigIsShowRedDot(String configIsShowRedDot) {
		this.configIsShowRedDot = configIsShowRedDot;
	}
	
    
  
}
