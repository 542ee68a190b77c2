/*
 * Base of the app's screens: registers each one with ActivityMgr for its lifetime and offers
 * shared helpers for the current account, the database, the keyboard and the title. The account
 * and database helpers call the application singleton each time, so they always see the account
 * that is current at the moment of the call.
 */
package com.ralsarex.mobile72.js.app;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralsarex.mobile72.js.activity.manager.ActivityMgr;
import com.ralsarex.mobile72.js.data.AccountData;
import com.ralsarex.mobile72.js.data.ClassRoom;
import com.ralsarex.mobile72.js.datasource.DataHelper;
import com.ralsarex.mobile72.sz.R;

import java.util.List;

/**
 * 界面基类：登记到 ActivityMgr（ActivityMgr.clear() 关闭所有打开的界面），提供当前帐号、数据库和标题栏。
 */
public class BaseActivity extends FragmentActivity {

	/**
	 * Set when the instance is made, so subclasses can use it as a Context even in field
	 * initialisers.
	 */
	protected Context context = this;
	/**
	 * Taken from the singleton when the activity is constructed, before onCreate runs.
	 */
	protected BaseApplication mApp = BaseApplication.getInstance();
	protected ImageLoader imageLoader = BaseApplication.getInstance().imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered on create and removed on destroy, so ActivityMgr holds only live screens.
		ActivityMgr.getInstance().push(this);
	}

	@Override
	protected void onDestroy() {
		ActivityMgr.getInstance().removeActivity(this);
		super.onDestroy();
	}

	public DataHelper getDBHelper() {
		return BaseApplication.getInstance().mHelper;
	}

	/** 每次都取应用里的当前帐号，登录后调用也是新帐号 */
	public AccountData getCurAccount() {
		return BaseApplication.getInstance().getDefaultAccount();
	}

	public boolean isTeacher() {
		return BaseApplication.getInstance().isTeacher();
	}

	/** 当前帐号的登录名，没有帐号时为 "" */
	public String getAccountName() {
		AccountData account = getCurAccount();
		return account == null ? "" : account.getLoginname();
	}

	public void hideKeyboard(IBinder token) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// A null manager is skipped instead of throwing.
		if (imm != null) {
			imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/** 当前帐号已加入的班级 */
	public List<ClassRoom> getAccountClassRoomList() {
		// Queries the database for the account current at the time of the call.
		return ClassRoom.getAccountClassRoomList(getDBHelper(), getCurAccount());
	}

	/**
	 * 写到标题栏（tvTitle）；布局没有标题栏时用窗口标题。
	 */
	public void setTitle(String title) {
		// This overload only takes String; a call with another CharSequence goes to the framework
		// setTitle instead.
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		if (tvTitle != null) {
			tvTitle.setText(title);
		} else {
			super.setTitle(title);
		}
	}
}
