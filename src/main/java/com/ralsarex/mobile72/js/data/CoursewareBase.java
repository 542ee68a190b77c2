/*
 * Shared ORMLite id and name columns for courseware lookup entries; id starts as "0".
 */
package com.ralsarex.mobile72.js.data;

import com.j256.ormlite.field.DatabaseField;

public class CoursewareBase {
	@DatabaseField(id = true)
	public String id = "0";
	@DatabaseField
	public String name;

}
