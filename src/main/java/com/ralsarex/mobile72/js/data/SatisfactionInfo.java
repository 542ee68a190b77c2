/*
 * Plain serializable holder for a satisfaction item's id and title, set and read through its
 * getters and setters, with no parsing or storage of its own.
 */
package com.ralsarex.mobile72.js.data;

import java.io.Serializable;

public class SatisfactionInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String satisfactionId;

	private String satisfactionTitle;

	public String getSatisfactionId() {
		return satisfactionId;
	}

	public void setSatisfactionId(String satisfactionId) {
		this.satisfactionId = satisfactionId;
	}

	public String getSatisfactionTitle() {
		return satisfactionTitle;
	}

	public void setSatisfactionTitle(String satisfactionTitle) {
		this.satisfactionTitle = satisfactionTitle;
	}

}
