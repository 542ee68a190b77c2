/*
 * Immutable: the four strings are set only in the constructor and there are no setters, so a
 * changed value needs a new object.
 */
package com.ralsarex.mobile72.js.data;

import java.io.Serializable;

/**
 * 从外部分享进来的话题（id、标题、图片、详情地址），随 Intent 的 share_property 传给主界面。
 */
public class ShareProperty implements Serializable {
	private static final long serialVersionUID = 7705463412970815532L;

	private String id;
	private String title;
	private String picurl;
	private String durl;

	public ShareProperty(String id, String title, String picurl, String durl) {
		this.id = id;
		this.title = title;
		this.picurl = picurl;
		this.durl = durl;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getPicurl() {
		return picurl;
	}

	public String getDurl() {
		return durl;
	}
}
