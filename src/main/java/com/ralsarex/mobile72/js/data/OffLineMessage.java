/*
 * Wraps one offline IM message for serialization; _id has no setter here and starts at 0.
 */
package com.ralsarex.mobile72.js.data;

import java.io.Serializable;

public class OffLineMessage implements Serializable {

	
	private static final long serialVersionUID = 1L;
	
	private int _id;
	public OffLineImMessage message;
	
	public int get_id() {
		return _id;
	}
	public OffLineImMessage getMessage() {
		return message;
	}
	public void setMessage(OffLineImMessage message) {
		this.message = message;
	}

}
