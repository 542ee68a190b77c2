/*
 * Serializable picker item with a subject id, name and checked flag; the flag is saved with the
 * rest, so a restored selection comes back already checked.
 */
package com.ralsarex.mobile72.js.data;

import java.io.Serializable;

/**
 * 发作业时选的科目，按 Java 序列化存入偏好。
 */
public class Subject implements Serializable {
	private static final long serialVersionUID = -5507716223120954861L;

	private long id;
	private String name;
	private boolean checked;

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
