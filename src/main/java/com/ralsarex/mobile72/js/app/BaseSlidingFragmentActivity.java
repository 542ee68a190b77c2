/*
 * Base for the sliding-menu main screen. It registers each instance with ActivityMgr on create and
 * removes it on destroy, and it exposes the teacher flag and the current login name from
 * BaseApplication.
 */
package com.ralsarex.mobile72.js.app;

import android.content.Context;
import android.os.Bundle;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.ralsarex.mobile72.js.activity.manager.ActivityMgr;
import com.ralsarex.mobile72.js.data.AccountData;

/**
 * 带侧滑菜单的界面基类（主界面），和 BaseActivity 一样登记到 ActivityMgr。
 */
public class BaseSlidingFragmentActivity extends SlidingFragmentActivity {

	protected Context context = this;
	protected BaseApplication mApp = BaseApplication.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with removeActivity in onDestroy, so each instance stays registered with
		// ActivityMgr for its whole lifetime.
		ActivityMgr.getInstance().push(this);
	}

	@Override
	protected void onDestroy() {
		ActivityMgr.getInstance().removeActivity(this);
		super.onDestroy();
	}

	public boolean isTeacher() {
		return BaseApplication.getInstance().isTeacher();
	}

	/** 当前帐号的登录名，没有帐号时为 "" */
	public String getAccountName() {
		// Returns "" when no account is stored.
		AccountData account = BaseApplication.getInstance().getDefaultAccount();
		return account == null ? "" : account.getLoginname();
	}
}
