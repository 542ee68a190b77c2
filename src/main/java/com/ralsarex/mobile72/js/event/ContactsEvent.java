/*
 * Immutable event: type is fixed in the constructor and can only be read through getType.
 */
package com.ralsarex.mobile72.js.event;

/**
 * 联系人变化的 EventBus 事件；type 说明变化的种类。
 */
public class ContactsEvent {

	private final int type;

	public ContactsEvent(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
