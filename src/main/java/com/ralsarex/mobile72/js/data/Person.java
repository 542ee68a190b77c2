/*
 * Serializable recipient inside a Group, pointing back to it through groupId. Its checked flag is
 * separate from Group.checked, and nothing in this class keeps the two in step.
 */
package com.ralsarex.mobile72.js.data;

import java.io.Serializable;

/**
 * 分组（Group）里的一个收件人。
 */
public class Person implements Serializable {
	private static final long serialVersionUID = 6178720364451923517L;

	private long id;
	private long groupId;
	private String name;
	private boolean checked;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
