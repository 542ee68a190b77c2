/*
 * Holds one selectable recipient group with its Person list and checked flag. Every field, the
 * persons list included, goes into the serialized form, so Person must stay Serializable for the
 * whole group to be saved.
 */
package com.ralsarex.mobile72.js.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 收件人分组（班级或群组）及其中的人，选收件人时用，按 Java 序列化存入偏好。
 */
public class Group implements Serializable {
	private static final long serialVersionUID = -2381447690114233406L;

	private long id;
	private String name;
	private int type;
	private int classType;
	private long taskid;
	private boolean checked;
	/**
	 * Starts as an empty list, so getPersons returns null only if setPersons was given null.
	 */
	private List<Person> persons = new ArrayList<Person>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setClassType(int classType) {
		this.classType = classType;
	}

	public void setTaskid(long taskid) {
		this.taskid = taskid;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public List<Person> getPersons() {
		return persons;
	}

	public void setPersons(List<Person> persons) {
		this.persons = persons;
	}
}
