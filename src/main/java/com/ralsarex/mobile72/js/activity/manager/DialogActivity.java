/*
 * Shows a dialog-style screen whose title and text come from string resource ids in the intent,
 * falling back to a generic tip and a token-error message. Its single button closes the activity
 * stack and logs out. The back key is swallowed so that the button is the only way out.
 */
package com.ralsarex.mobile72.js.activity.manager;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralsarex.mobile72.js.activity.SetActivity;
import com.ralsarex.mobile72.sz.R;

/**
 * 对话框式界面，由 WDJsonObjectRequest 在登录失效（ret -10000）时从任意界面打开。
 * extras：dialogTitle、dialogInfo（字符串资源 id）。点确定后退出登录：
 * 结束界面栈，经 SetActivity.logout 清掉登录状态并回到登录界面；不能用返回键或点外面关闭。
 */
public class DialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog);
		setFinishOnTouchOutside(false);

		TextView tvTitle = (TextView) findViewById(R.id.tvDialogTitle);
		TextView tvInfo = (TextView) findViewById(R.id.tvDialogInfo);
		tvTitle.setText(getIntent().getIntExtra("dialogTitle", R.string.tips));
		// Both extras are resource ids, not text, so a caller must pass R.string values.
		tvInfo.setText(getIntent().getIntExtra("dialogInfo", R.string.tips_token_error));

		Button btnOk = (Button) findViewById(R.id.btnDialogOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The stack is cleared before logout, so logout starts from an empty back stack.
				ActivityMgr.getInstance().clear();
				SetActivity.logout(DialogActivity.this);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// 必须确认重新登录
	}
}
