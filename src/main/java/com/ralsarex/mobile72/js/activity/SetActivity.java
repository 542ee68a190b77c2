/*
 * Settings screen: two rows open other screens, and the logout button asks for confirmation in a
 * MyCommonDialog. Only the dialog's OK button calls the static logout, which other activities can
 * also call, passing themselves.
 */
package com.ralsarex.mobile72.js.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.AccountData;
import com.ralsarex.mobile72.js.widget.MyCommonDialog;
import com.ralsarex.mobile72.sz.R;

/**
 * 设置：修改密码、消息通知、退出登录
 */
public class SetActivity extends BaseActivity implements OnClickListener {

	private MyCommonDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set);
		setTitle("设置");
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.rlAlterPassword).setOnClickListener(this);
		findViewById(R.id.rlMessageNotify).setOnClickListener(this);
		findViewById(R.id.btnLogout).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.rlAlterPassword:
			startActivity(new Intent(context, AlterPasswordActivity.class));
			break;
		case R.id.rlMessageNotify:
			startActivity(new Intent(context, SetOTTPullActitvity.class));
			break;
		case R.id.btnLogout:
			// A new dialog is built on every tap and replaces the one held in the field. Both
			// listeners read the field, so they act on the dialog just shown.
			dialog = new MyCommonDialog(context, "提示消息", "确定要退出登录吗？", "取消", "确定");
			dialog.setCancelListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			});
			dialog.setOkListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					logout(SetActivity.this);
				}
			});
			dialog.show();
			break;
		default:
			break;
		}
	}

	/**
	 * 退出登录：结束请求、登录状态（logout(false) 记下 <登录名>_logout 为 1，闪屏据此不再自动登录）
	 * 和IM服务，清空界面栈后回到登录界面
	 */
	public static void logout(Activity activity) {
		BaseApplication app = BaseApplication.getInstance();
		AccountData account = app.getDefaultAccount();
		// Read before app.logout runs; with no default account the login screen gets an empty
		// name.
		String loginname = account == null ? "" : account.getLoginname();
		app.cancelAllRequest();
		app.logout(false);
		app.stopIMService();
		Intent intent = new Intent(activity, LoginActivity.class);
		intent.putExtra("account", loginname);
		// NEW_TASK with CLEAR_TASK drops every screen in the task, so pressing back on the login
		// screen cannot return to a logged-in page.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}
}
