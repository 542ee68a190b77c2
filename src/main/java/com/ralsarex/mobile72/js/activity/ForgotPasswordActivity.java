/*
 * Runs the reset-password screen. The user enters a phone number, requests an SMS code, enters the
 * code (or has it filled in from an incoming message) and a new password twice, then submits. Taps
 * go through onClick. sendCode posts the code request, and on success sendCodeSuccess starts a
 * Timer whose ticks drive the countdown Handler. resetPassword runs validate, which builds
 * dataModel, and only after that does doResetPassword post the reset with the hashed password. The
 * SMS content observer registered in onCreate is paired with the unregister in onDestroy, and both
 * requests are queued under TAG.
 */
package com.ralsarex.mobile72.js.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.http.WDJsonObjectRequest;
import com.ralsarex.mobile72.js.receiver.SmsObserver;
import com.ralsarex.mobile72.js.utils.ProgressDialogUtils;
import com.ralsarex.mobile72.js.utils.StatusUtils;
import com.ralsarex.mobile72.js.utils.UIUtilities;
import com.ralsarex.mobile72.js.utils.Utilities;
import com.ralsarex.mobile72.sz.R;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ForgotPasswordActivity extends BaseActivity implements
		OnClickListener {
	private String TAG = ForgotPasswordActivity.class.getSimpleName();

	private EditText etUsername;
	private EditText etCode;
	private EditText etPassword;
	private EditText etPasswordAgian;
	private Button btnShowPwd;
	private Button btnShowPwdAgian;
	private Button btnSendCode;
	private Button btnOk;
	/**
	 * Rebuilt by every validate call and read by doResetPassword and its success callback; it
	 * stays null until the first submit attempt.
	 */
	private DataModel dataModel = null;
	private SmsObserver smsObserver;

	/**
	 * Receives the code SmsObserver found in msg.obj and copies it into the code field, so the
	 * user does not have to type it; empty text leaves the field as it is.
	 */
	private Handler smsHanlder = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			LogUtils.d("res=" + msg.obj);
			if (!TextUtils.isEmpty(msg.obj.toString())) {
				etCode.setText(msg.obj.toString());
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgotpassword);
		// The observer reports to smsHanlder. Passing true for notifyForDescendants also delivers
		// changes on URIs beneath SMS_INBOX, and this registration must be matched by the
		// unregister in onDestroy.
		smsObserver = new SmsObserver(this, smsHanlder);
		// 注册短信变化监听
		getContentResolver().registerContentObserver(smsObserver.SMS_INBOX,
				true, smsObserver);

		setTitle("重置密码");
		initView();
	}

	/**
	 * Phone number passed in by actionStart; it only prefills the username field, which the user
	 * can still edit before sending a code.
	 */
	private String username;

	private void initView() {
		etUsername = (EditText) findViewById(R.id.etUsername);
		username = getIntent().getStringExtra("username");
		etUsername.setText(username);
		etCode = (EditText) findViewById(R.id.etCode);
		etPassword = (EditText) findViewById(R.id.etPassword);
		etPasswordAgian = (EditText) findViewById(R.id.etPasswordAgian);
		btnShowPwd = (Button) findViewById(R.id.btnShowPwd);
		btnShowPwd.setOnClickListener(this);
		btnShowPwdAgian = (Button) findViewById(R.id.btnShowPwdAgian);
		btnShowPwdAgian.setOnClickListener(this);
		btnSendCode = (Button) findViewById(R.id.btnSendCode);
		btnSendCode.setOnClickListener(this);
		btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(this);

		findViewById(R.id.back).setOnClickListener(this);
	}

	/**
	 * Entry point for callers: the username extra set here is what initView reads to prefill the
	 * phone field.
	 */
	public static void actionStart(Context context, String username) {

		Intent intent = new Intent(context, ForgotPasswordActivity.class);
		intent.putExtra("username", username);
		context.startActivity(intent);
	}

	/**
	 * One trimmed snapshot of the form, taken by validate; the typed password stays here and only
	 * the result of getMd5Pwd is sent to the server.
	 */
	class DataModel {
		public String account = "";
		public String password = "";
		public String passwordAgain = "";
		public String code = "";

		public String getMd5Pwd() {
			return Utilities.md5(password);
		}

		@Override
		public String toString() {
			// Password values are masked so they never reach the log
			return "RegisterModel" + "****" + "account:" + account
					+ ",password:" + "******" + ",md5 password:" + "******"
					+ ",passwordAgain:" + "******" + ",code:" + code;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.btnOk:
			resetPassword();
			break;
		case R.id.btnSendCode:
			sendCode();
			break;
		case R.id.btnShowPwd:
			togglePwdInputType();
			break;
		case R.id.btnShowPwdAgian:
			togglePwdAgianInputType();
			break;
		default:
			break;
		}
	}

	private void resetPassword() {
		if (validate()) {
			doResetPassword();
		}
	}

	/**
	 * 验证用户输入的数据是否正确
	 */
	private boolean validate() {
		// Checks run in a fixed order and stop at the first failure, which shakes that field and
		// shows one toast: phone format, code present, code at least 6 characters, password
		// present, confirmation present, password length and format, then equality. For example,
		// code "12345" passes the empty check but fails the length check. Password "abc12" fails
		// the length test and reaches the final format toast even if the confirmation matches.
		// True comes only from the equality branch.
		boolean valid = true;
		dataModel = new DataModel();
		dataModel.account = etUsername.getText().toString().trim();
		dataModel.code = etCode.getText().toString().trim();
		dataModel.password = etPassword.getText().toString().trim();
		dataModel.passwordAgain = etPasswordAgian.getText().toString().trim();
		Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
		if (!Utilities.validetorPhone(dataModel.account)) {
			etUsername.startAnimation(shake);
			UIUtilities.showToast(this, "请输入正确的手机号码！");
		} else if (dataModel.code.length() < 1) {
			etCode.startAnimation(shake);
			UIUtilities.showToast(this, "请输入验证码！");
		} else if (dataModel.code.length() < 6) {
			etCode.startAnimation(shake);
			UIUtilities.showToast(this, "请输入正确的验证码！");
		} else if (dataModel.password.length() < 1) {
			etPassword.startAnimation(shake);
			UIUtilities.showToast(this, "请输入密码！");
		} else if (dataModel.passwordAgain.length() < 1) {
			etPasswordAgian.startAnimation(shake);
			UIUtilities.showToast(this, "请输入确认密码！");
		} else if (dataModel.password.length() >= 6
				&& Utilities.validetorPassword(dataModel.password)) {
			// A mismatch shakes the first password field, not the confirmation field.
			if (!dataModel.password.equals(dataModel.passwordAgain)) {
				etPassword.startAnimation(shake);
				UIUtilities.showToast(this, "两次输入密码必须一致！");
			} else {
				return valid;
			}
		} else {
			etPassword.startAnimation(shake);
			UIUtilities.showToast(this, "密码必须为6-12位数字和字母组合！");
		}

		return false;
	}

	private void doResetPassword() {
		// dataModel is set only by validate, so this catches a call that did not come through
		// resetPassword.
		if (dataModel == null) {
			UIUtilities.showToast(this, "密码重置失败");
			return;
		}
		LogUtils.d(TAG + dataModel.toString());
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "resetPassword");
		params.put("account", dataModel.account);
		// The password is sent only as the digest returned by Utilities.md5, never as typed.
		params.put("password", dataModel.getMd5Pwd());
		params.put("smsCode", dataModel.code);
		// Uses the same smsType value as the sendSMSCode request in sendCode.
		params.put("smsType", "3");
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
				Consts.SERVER_ResetPwd, Method.POST, params, Boolean.valueOf(false), new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						ProgressDialogUtils.dismissProgressBar();
						// ret 0 is success: a toast is shown, the login screen opens with the
						// account prefilled, and this screen closes. Any other ret goes to
						// StatusUtils.handleStatus.
						if (response.optInt("ret")==0) {
							UIUtilities.showToast(context,"密码重置成功");
							LoginActivity.actionStart(context, dataModel.account);
							ForgotPasswordActivity.this.finish();
						} else {
							ProgressDialogUtils.dismissProgressBar();
							StatusUtils.handleStatus(response, context);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ProgressDialogUtils.dismissProgressBar();
						StatusUtils.handleError(error, context);
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}

	/**
	 * Switches etPassword between two input-type values and flips the button's selected state to
	 * match. The cursor is then moved to the end, so typing continues after the existing text.
	 */
	private void togglePwdInputType() {
		if (etPassword.getInputType() == 0x00000080) {// 不可见
			btnShowPwd.setSelected(false);
			etPassword.setInputType(0x00000081);
			etPassword.setSelection(etPassword.getText().toString().length());
		} else {// 可见
			btnShowPwd.setSelected(true);
			etPassword.setInputType(0x00000080);
			etPassword.setSelection(etPassword.getText().toString().length());
		}
	}

	/**
	 * Same toggle as togglePwdInputType, applied to the confirmation field and its own button.
	 */
	private void togglePwdAgianInputType() {
		if (etPasswordAgian.getInputType() == 0x00000080) {// 不可见
			btnShowPwdAgian.setSelected(false);
			etPasswordAgian.setInputType(0x00000081);
			etPasswordAgian.setSelection(etPasswordAgian.getText().toString()
					.length());
		} else {// 可见
			btnShowPwdAgian.setSelected(true);
			etPasswordAgian.setInputType(0x00000080);
			etPasswordAgian.setSelection(etPasswordAgian.getText().toString()
					.length());
		}
	}

	/**
	 * Checks only the phone number. The send button is disabled before the request so repeated
	 * taps cannot queue several code requests. Both failure paths re-enable it, while success
	 * keeps it disabled for the countdown.
	 */
	private void sendCode() {
		Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
		String account = etUsername.getEditableText().toString().trim();
		if (!Utilities.validetorPhone(account)) {
			etUsername.startAnimation(shake);
			UIUtilities.showToast(this, "请输入正确的手机号码！");
		} else {
			btnSendCode.setEnabled(false);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("commandtype", "sendSMSCode");
			params.put("account", account);
			params.put("smsType", "3");
			WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
					Consts.SERVER_URL_SENDSMSCODE, Method.POST, params, Boolean.valueOf(false),
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							ProgressDialogUtils.dismissProgressBar();
							LogUtils.d("response=" + response);
							if (response.optInt("ret")==0) {
								sendCodeSuccess();
							} else {
								ProgressDialogUtils.dismissProgressBar();
								StatusUtils.handleStatus(response, context);
								btnSendCode.setEnabled(true);
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							ProgressDialogUtils.dismissProgressBar();
							StatusUtils.handleError(error, context);
							btnSendCode.setEnabled(true);
						}
					});
			BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
		}
	}

	private Timer timer;

	/**
	 * Starts a countdown on a Timer thread. The first tick fires at once and then every second,
	 * each posting the current jishi to handler before decrementing it. The messages carry 60, 59,
	 * … 1, 0, so the button shows seconds for about sixty seconds until handler stops the timer at
	 * 0.
	 */
	public void sendCodeSuccess() {
		btnSendCode.setEnabled(false);
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(jishi--);
			}
		}, 0, 1000);
	}

	/**
	 * Seconds left in the countdown. It is decremented on the Timer thread and reset to 60 by
	 * handler when it reaches zero, ready for the next successful send.
	 */
	int jishi = 60;
	/**
	 * Runs on the main thread so it can change the button; msg.what is the value jishi had before
	 * the decrement. At 0 or below it restores the button, cancels the timer and resets jishi;
	 * otherwise it shows the remaining seconds.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what <= 0) {
				btnSendCode.setEnabled(true);
				btnSendCode.setText("获取验证码");
				timer.cancel();
				jishi = 60;
			} else
				btnSendCode.setText(msg.what + "秒");
		}
	};

	@Override
	protected void onDestroy() {
		// Unregisters the observer registered in onCreate, so the content resolver stops
		// delivering SMS changes to this finished activity.
		getContentResolver().unregisterContentObserver(smsObserver);
		super.onDestroy();
	}
}
