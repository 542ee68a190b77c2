/*
 * Registers a new account by phone number: the user requests an SMS code, types it or has it
 * filled in, enters name and password, and submits. onCreate registers an SmsObserver whose
 * smsHanlder writes the code into etCode, and onDestroy unregisters it. sendCode posts the code
 * request, and on success sendCodeSuccess starts a one-second Timer whose ticks pass through
 * handler to show a countdown on btnSendCode. register runs validate, which fills a fresh
 * RegisterModel, then doRegister posts it with the selected user type and opens the login screen
 * on success.
 */
package com.ralsarex.mobile72.js.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

/**
 * 注册Activity
 * 
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

	private Button btnRegister, btnSendCode, btnShowPwd,btnShowPwdAgian;
	private EditText etUsername, etCode, etPassword, etPasswordAgian, etRealname,etNickname, etInvitationCode;
	private TextView tvTabParent, tvTabTeacher;
	
	private String TAG = RegisterActivity.class.getSimpleName();
	private RegisterModel registerModel = null;
	
	private SmsObserver smsObserver;
	/**
	 * Runs on the main thread with whatever the observer posts. msg.obj must be non-null, and an
	 * empty string leaves the field unchanged.
	 */
	private Handler smsHanlder = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			LogUtils.d("res=" + msg.obj);
			if(!TextUtils.isEmpty(msg.obj.toString()))etCode.setText(msg.obj.toString());
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		smsObserver = new SmsObserver(this,smsHanlder);
		// Watches the SMS inbox and its descendants until onDestroy.
		getContentResolver().registerContentObserver(smsObserver.SMS_INBOX,true,smsObserver);
		
		setTitle("注册");
		initView();
	}

	private void initView() {
		tvTabTeacher = (TextView) findViewById(R.id.tvTabTeacher);
		tvTabTeacher.setOnClickListener(this);
		tvTabParent = (TextView) findViewById(R.id.tvTabParent);
		tvTabParent.setOnClickListener(this);
		// Parent is the default tab, so doRegister sends user_type 3 unless the teacher tab was
		// tapped.
		tvTabParent.setSelected(true);
		
		etPassword = (EditText) findViewById(R.id.etPassword);
		etPasswordAgian = (EditText) findViewById(R.id.etPasswordAgian);
		btnShowPwd = (Button) findViewById(R.id.btnShowPwd);
		btnShowPwd.setOnClickListener(this);
		btnShowPwdAgian = (Button) findViewById(R.id.btnShowPwdAgian);
		btnShowPwdAgian.setOnClickListener(this);
		etUsername = (EditText) findViewById(R.id.etUsername);
		etCode = (EditText) findViewById(R.id.etCode);
		etRealname = (EditText) findViewById(R.id.etRealname);
		etNickname = (EditText) findViewById(R.id.etNickname);
		etInvitationCode = (EditText) findViewById(R.id.etInvitationCode);
		btnRegister = (Button) findViewById(R.id.btnRegister);
		btnRegister.setOnClickListener(this);
		btnSendCode = (Button) findViewById(R.id.btnSendCode);
		btnSendCode.setOnClickListener(this);
		
		findViewById(R.id.back).setOnClickListener(this);
	}

	/**
	 * 校验客户端输入信息
	 */
	private void register() {
		if (validate()) {
			doRegister();
		}
	}

	/**
	 * Rebuilds registerModel from the fields on every call; real name and nickname are not
	 * trimmed, the others are. Checks run in order, and only the first failure shakes its field,
	 * shows a toast and returns false. For example, a valid phone with code "12345" stops at the
	 * second code check because it is shorter than 6.
	 */
	private boolean validate() {
		boolean valid = true;
		registerModel = new RegisterModel();
		registerModel.account = etUsername.getText().toString().trim();
		registerModel.code = etCode.getText().toString().trim();
		registerModel.realName = etRealname.getText().toString();
		registerModel.nickname = etNickname.getText().toString();
		registerModel.password = etPassword.getText().toString().trim();
		registerModel.passwordAgain = etPasswordAgian.getText().toString().trim();
		registerModel.invitationCode = etInvitationCode.getText().toString().trim();
		
		Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
		if(!Utilities.validetorPhone(registerModel.account)){
			etUsername.startAnimation(shake);
			UIUtilities.showToast(this, "请输入正确的手机号码！");
		}else if(registerModel.code.length()<1){
			etCode.startAnimation(shake);
			UIUtilities.showToast(this, "请输入验证码！");
		}else if(registerModel.code.length()<6){
			etCode.startAnimation(shake);
			UIUtilities.showToast(this, "请输入正确的验证码！");
		}else if(registerModel.realName.length()<1){
			etRealname.startAnimation(shake);
			UIUtilities.showToast(this, "请输入真实姓名！");
		}else if(registerModel.password.length()<1){
			etPassword.startAnimation(shake);
			UIUtilities.showToast(this, "请输入密码！");
		}else if(registerModel.passwordAgain.length()<1){
			etPasswordAgian.startAnimation(shake);
			UIUtilities.showToast(this, "请输入确认密码！");
		}else if(registerModel.password.length()<6||!Utilities.validetorPassword(registerModel.password)){
			etPassword.startAnimation(shake);
			UIUtilities.showToast(this, "密码必须为6-12位数字和字母组合！");
			return false;
		}else if(!registerModel.password.equals(registerModel.passwordAgain)){
			etPassword.startAnimation(shake);
			UIUtilities.showToast(this, "两次输入密码必须一致！");
			return false;
		}else{
			return valid;
		}
		
		return false;
	}

	private void doRegister() {
		// registerModel is set by validate, which register always runs first.
		if(registerModel == null) {
			UIUtilities.showToast(this, "注册失败");
		} else {
			// The teacher tab maps to 1 and the parent tab to 3.
			registerModel.userType = tvTabTeacher.isSelected()?1:3; 
			LogUtils.d(TAG+registerModel.toString());
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("commandtype", "register");
			params.put("account", registerModel.account);
			// Only the value from getMd5Pwd is sent, never the typed password.
			params.put("password", registerModel.getMd5Pwd());
			params.put("smsCode", registerModel.code);
			params.put("user_type", ""+registerModel.userType);
			params.put("userName", registerModel.realName);
			params.put("userNickName", registerModel.nickname);
			// Same smsType as the code request in sendCode.
			params.put("smsType", "2");
			params.put("invitationCode", registerModel.invitationCode);
			
			WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_Register, Method.POST, params,
					false,new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							ProgressDialogUtils.dismissProgressBar();
							// ret 0 means success: the account is passed to LoginActivity and this
							// screen closes. Any other ret goes to StatusUtils.handleStatus.
							if(response.optInt("ret")==0){
								UIUtilities.showToast(context, "注册成功");
								LoginActivity.actionStart(context,registerModel.account);
								finish();
							}else{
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

			// Tagged with TAG in the application request queue.
			BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
		}
	}
	
	public static void actionStart(Context context) {
		Intent intent = new Intent(context, RegisterActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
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
		case R.id.btnRegister:
			register();
			break;
		case R.id.tvTabParent:
			tvTabTeacher.setSelected(false);
			tvTabParent.setSelected(true);
			break;
		case R.id.tvTabTeacher:
			tvTabTeacher.setSelected(true);
			tvTabParent.setSelected(false);
			break;
		}
	}
	/**
	 * 切换密码的显示方式
	 */
	private void togglePwdInputType() {
		// Alternates between two input types and keeps the button's selected state in step.
		// Exactly TYPE_TEXT_VARIATION_PASSWORD switches to TYPE_CLASS_TEXT with the password
		// variation and deselects the button; any other value switches back to the bare variation
		// and selects it. Changing the input type resets the cursor, so it is moved to the end
		// afterwards.
		if (etPassword.getInputType() == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
			btnShowPwd.setSelected(false);
			etPassword.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			etPassword.setSelection(etPassword.getText().toString().length());
		} else {
			btnShowPwd.setSelected(true);
			etPassword
					.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
			etPassword.setSelection(etPassword.getText().toString().length());
		}
	}

	/**
	 * 切换密码的显示方式
	 */
	private void togglePwdAgianInputType() {
		// Same toggle for the confirmation field and its button.
		if (etPasswordAgian.getInputType() == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
			btnShowPwdAgian.setSelected(false);
			etPasswordAgian.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			etPasswordAgian.setSelection(etPasswordAgian.getText().toString().length());
		} else {
			btnShowPwdAgian.setSelected(true);
			etPasswordAgian
					.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
			etPasswordAgian.setSelection(etPasswordAgian.getText().toString().length());
		}
	}
	
	/**
	 * 获取短信验证码
	 */
	private void sendCode() {
		Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
		
		final String account = etUsername.getEditableText().toString().trim();
		if(Utilities.validetorPhone(account)){
			// Disabled while the request is in flight. The error paths re-enable it; success keeps
			// it disabled for the countdown.
			btnSendCode.setEnabled(false);
			
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("commandtype", "sendSMSCode");
			params.put("account", account);
			params.put("smsType", "2");
			WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_URL_SENDSMSCODE, Method.POST, params,
					false,new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							ProgressDialogUtils.dismissProgressBar();
							LogUtils.d("response="+response);
							if(response.optInt("ret")==0){
								sendCodeSuccess();
							}else{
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
		}else{
			etUsername.startAnimation(shake);
			UIUtilities.showToast(this, "请输入正确的手机号码！");
		}
	}

	/**
	 * Created for each successful code request and cancelled by handler when the count reaches 0.
	 */
	private Timer timer;
	/**
	 * Seconds left; it is decremented on the timer thread and reset to 60 when the countdown ends.
	 */
	int jishi = 60;
	/**
	 * Turns each tick into a UI update on the main thread, since the TimerTask runs on the Timer's
	 * own thread; msg.what carries the remaining seconds.
	 */
	private Handler handler = new Handler() {  
		@Override
		public void handleMessage(Message msg) {
			if (msg.what <= 0) {
				btnSendCode.setEnabled(true);
				btnSendCode.setText("获取验证码");
				timer.cancel();
				jishi = 60;
			} else {
				btnSendCode.setText(msg.what + "秒");
			}
		}  
	};  
	
	/**
	 * 短信验证码获取成功
	 */
	public void sendCodeSuccess(){  
        
        btnSendCode.setEnabled(false);  
        timer = new Timer();  
        timer.schedule(new TimerTask() {  
  
            @Override  
            public void run() {  
                // Posts the count before decrementing it. The first tick at 0 ms shows "60秒", and
                // the tick at 60 s carries 0, which restores the button.
                handler.sendEmptyMessage(jishi--);  
            }  
        }, 0, 1000);  
    } 
	
	/**
	 * Holds one submission. toString leaves out both passwords, so the log line in doRegister does
	 * not contain them.
	 */
	class RegisterModel {
		public String account = "", password = "", passwordAgain = "", code = "";
		public int userType = 1;
		public String realName = "";
		public String nickname = "";
		public String invitationCode = "";
		
		public String getMd5Pwd() {
			return Utilities.md5(password);
		}
		
		@Override
		public String toString() {
			return "RegisterModel****"
			+"account:"+account
			+",code:"+code+",userType:"+userType+",realName:"+realName+",nickname:"+nickname+",invitationCode:"+invitationCode;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters before super so the observer stops posting to smsHanlder.
		getContentResolver().unregisterContentObserver(smsObserver);
		super.onDestroy();
	}
}
