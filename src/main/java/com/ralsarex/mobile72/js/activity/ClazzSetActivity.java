/*
 * Declares the class ClazzSetActivity, which has no fields, methods or behavior.
 */
package com.ralsarex.mobile72.js.activity;

public class ClazzSetActivity {
}
