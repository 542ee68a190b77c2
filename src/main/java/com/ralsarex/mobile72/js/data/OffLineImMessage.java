/*
 * Serializable type with no fields of its own, only a fixed serialVersionUID.
 */
package com.ralsarex.mobile72.js.data;

import java.io.Serializable;

/**
 * 一条离线 IM 消息，由 OffLineMessage 携带。
 */
public class OffLineImMessage implements Serializable {
	private static final long serialVersionUID = 1L;
}
