/*
 * Base for fragments, giving shortcuts to the application's database helper, cached current
 * account and teacher flag, plus a title setter for layouts that contain a tvTitle view.
 */
package com.ralsarex.mobile72.js.app;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralsarex.mobile72.js.data.AccountData;
import com.ralsarex.mobile72.js.datasource.DataHelper;
import com.ralsarex.mobile72.sz.R;

/**
 * Fragment 基类：当前帐号、数据库和标题栏。
 */
public class BaseFragment extends Fragment {

	protected Context context;
	/**
	 * Field initializers run when the fragment is constructed, so the application must already be
	 * created. imageLoader is captured at that moment.
	 */
	protected BaseApplication mApp = BaseApplication.getInstance();
	protected ImageLoader imageLoader = BaseApplication.getInstance().imageLoader;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The hosting activity; it stays null until the fragment is attached.
		context = activity;
	}

	public DataHelper getDBHelper() {
		return BaseApplication.getInstance().mHelper;
	}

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

	/** 写到 root 里的标题栏（tvTitle） */
	public void setTitle(View root, String title) {
		TextView tvTitle = (TextView) root.findViewById(R.id.tvTitle);
		// Layouts without a tvTitle view are left unchanged instead of throwing.
		if (tvTitle != null) {
			tvTitle.setText(title);
		}
	}
}
