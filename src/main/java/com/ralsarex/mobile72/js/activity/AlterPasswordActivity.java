/*
 * A change-password form. alterPassword checks the three fields in a fixed order, shakes the first
 * failing field and shows a toast for it. Only when every check passes does it hand md5 digests of
 * the old and new passwords to doAlterPassword. That method posts updatePassword through
 * RetListener with the OK button, and on success logs the user out through SetActivity.logout. A
 * static instance field points at this screen while it is alive.
 */
package com.ralsarex.mobile72.js.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;

import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.http.RetListener;
import com.ralsarex.mobile72.js.utils.UIUtilities;
import com.ralsarex.mobile72.js.utils.Utilities;
import com.ralsarex.mobile72.sz.R;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 修改密码
 */
public class AlterPasswordActivity extends BaseActivity implements OnClickListener {

	private static final String TAG = AlterPasswordActivity.class.getSimpleName();

	/**
	 * Set in onCreate and cleared in onDestroy only if it still points at this object, so an older
	 * screen's teardown never clears a newer one.
	 */
	public static AlterPasswordActivity instance;

	private EditText etOldPassword;
	private EditText etPassword;
	private EditText etPasswordAgian;
	private Button btnOk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_alter_password);
		setTitle("修改密码");
		etOldPassword = (EditText) findViewById(R.id.etOldPassword);
		etPassword = (EditText) findViewById(R.id.etPassword);
		etPasswordAgian = (EditText) findViewById(R.id.etPasswordAgian);
		btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.btnOk:
			alterPassword();
			break;
		default:
			break;
		}
	}

	private void alterPassword() {
		String oldPassword = etOldPassword.getText().toString().trim();
		String password = etPassword.getText().toString().trim();
		String passwordAgain = etPasswordAgian.getText().toString().trim();
		// One animation object is shared by whichever field fails first.
		Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
		if (oldPassword.length() < 1) {
			etOldPassword.startAnimation(shake);
			UIUtilities.showToast(this, "请输入原密码！");
		} else if (password.length() < 1) {
			etPassword.startAnimation(shake);
			UIUtilities.showToast(this, "请输入新密码！");
		} else if (passwordAgain.length() < 1) {
			etPasswordAgian.startAnimation(shake);
			UIUtilities.showToast(this, "请输入确认密码！");
		} else if (password.length() < 6 || !Utilities.validetorPassword(password)) {
			etPassword.startAnimation(shake);
			UIUtilities.showToast(this, "密码必须为6-12位数字和字母组合！");
		} else if (!password.equals(passwordAgain)) {
			etPasswordAgian.startAnimation(shake);
			UIUtilities.showToast(this, "两次输入密码必须一致！");
		} else {
			// Only the Utilities.md5 digests of the trimmed text go into the request parameters.
			doAlterPassword(Utilities.md5(oldPassword), Utilities.md5(password));
		}
	}

	private void doAlterPassword(String md5OldPassword, String md5Password) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "updatePassword");
		params.put("oldPassword", md5OldPassword);
		params.put("newPassword", md5Password);
		new RetListener(context, btnOk) {
			@Override
			protected void onOk(JSONObject response) {
				UIUtilities.showToast(context, "密码修改成功，请重新登录");
				// 用新密码重新登录
				SetActivity.logout(AlterPasswordActivity.this);
			}
		}.post(TAG, Consts.SERVER_updatePassword, params, "正在提交", false);
	}

	@Override
	protected void onDestroy() {
		// The identity check keeps a newer instance from being cleared when an older one is
		// destroyed later.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
