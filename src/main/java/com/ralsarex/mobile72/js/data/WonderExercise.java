/*
 * Serializable type with no fields, only a fixed serialVersionUID.
 */
package com.ralsarex.mobile72.js.data;

import java.io.Serializable;

/**
 * 精彩活动资料，作为 "wdinfo" 随 Intent 传给广告网页。
 */
public class WonderExercise implements Serializable {
	private static final long serialVersionUID = -4402751638826618925L;
}
