/*
 * Callback that receives a click's x and y coordinates and the clicked item's position.
 */
package com.ralsarex.mobile72.js.widget;

/**
 * 点击项的监听
 * 
 */
public interface LineClickListener {

	void OnClick(float x, float y, int postion);

}
