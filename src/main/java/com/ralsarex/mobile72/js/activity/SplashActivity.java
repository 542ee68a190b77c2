/*
 * Waits one second and then opens the next screen. If the stored default account still counts as
 * logged in, it restores the login state and IM service and opens AdvActivity; otherwise it opens
 * LoginActivity. Share extras from the launching intent are copied to the next screen, and the
 * splash then finishes.
 */
package com.ralsarex.mobile72.js.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.data.AccountData;
import com.ralsarex.mobile72.js.data.ShareProperty;
import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.utils.StringUtils;
import com.ralsarex.mobile72.sz.R;

/**
 * 闪屏：已登录的帐号经加载页（AdvActivity）进入主界面，否则进入登录界面
 */
public class SplashActivity extends BaseActivity {

	private static final long SPLASH_TIME = 1000;

	/**
	 * Set in onCreate and cleared in onDestroy only if it still points at this instance, so an
	 * older splash never clears a newer one.
	 */
	public static SplashActivity instance;

	private Handler handler = new Handler();

	private Runnable startNext = new Runnable() {
		@Override
		public void run() {
			startNextPage();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_splash);
		handler.postDelayed(startNext, SPLASH_TIME);
	}

	private void startNextPage() {
		Intent intent = new Intent();
		AccountData account = mApp.getDefaultAccount();
		if (isLoggedIn(account)) {
			// 恢复登录状态，与登录成功时一致
			mApp.setLogin(true);
			mApp.startIMService();
			intent.setClass(this, AdvActivity.class);
		} else {
			intent.setClass(this, LoginActivity.class);
		}
		// 分享启动时带来的分享属性交给下一个界面
		Intent from = getIntent();
		if (from != null) {
			if (from.hasExtra(LoginActivity.FROM)) {
				intent.putExtra(LoginActivity.FROM, from.getIntExtra(LoginActivity.FROM, 0));
			}
			ShareProperty sharept = (ShareProperty) from.getSerializableExtra("share_property");
			if (sharept != null) {
				Bundle bdl = new Bundle();
				bdl.putSerializable("share_property", sharept);
				intent.putExtras(bdl);
			}
		}
		LogUtils.d("--->splash start " + intent.getComponent());
		startActivity(intent);
		finish();
	}

	/**
	 * 默认帐号有token，且登录成功后没有退出（<登录名>_logout 为 0）
	 */
	private boolean isLoggedIn(AccountData account) {
		if (account == null || StringUtils.isEmpty(account.getToken())
				|| StringUtils.isEmpty(account.getLoginname())) {
			return false;
		}
		// A missing key defaults to 1, so an account with no recorded login state goes to the
		// login screen.
		return mApp.getSp().getInt(account.getLoginname() + "_logout", 1) == 0;
	}

	@Override
	protected void onDestroy() {
		// Removing the pending callback stops a splash that has already closed from opening the
		// next page.
		handler.removeCallbacks(startNext);
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
