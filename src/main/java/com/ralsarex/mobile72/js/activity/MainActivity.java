/*
 * Hosts the main screen after sign-in: a sliding side menu with MainFragment as content and
 * MenuFragment behind it. onCreate closes the splash, login and password screens, then starts
 * network requests for interface titles, discussion groups and, when asked, a version check;
 * Volley callbacks update shared application state. It also runs the optional satisfaction survey,
 * which goes through CMCCFeedBack first and then, once hndSFN reports success, to the app's own
 * server. It redirects to topic-share, talk-writing or class screens when the launch intent or
 * saved preferences ask for it.
 */
package com.ralsarex.mobile72.js.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cmcc.js.rdc.libuserrequest.CMCCFeedBack;

import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu.CanvasTransformer;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.lib.util.MoblieUtils;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.app.BaseSlidingFragmentActivity;
import com.ralsarex.mobile72.js.data.AccountData;
import com.ralsarex.mobile72.js.data.DiscussionData;
import com.ralsarex.mobile72.js.data.ShareProperty;
import com.ralsarex.mobile72.js.data.http.SkinInfo;
import com.ralsarex.mobile72.js.datasource.DataHelper;
import com.ralsarex.mobile72.js.fragment.MainFragment;
import com.ralsarex.mobile72.js.fragment.MenuFragment;
import com.ralsarex.mobile72.js.http.WDJsonObjectRequest;
import com.ralsarex.mobile72.js.utils.ProgressDialogUtils;
import com.ralsarex.mobile72.js.utils.StatusUtils;
import com.ralsarex.mobile72.js.utils.StringUtils;
import com.ralsarex.mobile72.js.utils.Utils;
import com.ralsarex.mobile72.js.widget.MyCommonDialog;
import com.ralsarex.mobile72.sz.R;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends BaseSlidingFragmentActivity {
	public static final String NEEDVERSIONUPDATE = "needversionupdate";
	private static final String TAG = "MainActivity";
	/**
	 * Read once in onCreate from the NEEDVERSIONUPDATE extra; false when the extra is absent.
	 */
	private boolean isNeedUpdate;
	public static SlidingMenu slideMenu;
	private Fragment mContent; // 默认ContentFrame fragment
	private Dialog ssdialog;
	/**
	 * Score chosen in the survey; set when the confirm button is pressed and read later by
	 * sendSFNToMyService, so it must be set before the handler reports success.
	 */
	private int sRating;
	public static MainActivity instance = null;
	/**
	 * Package whose installed versionCode decides whether the version check runs; onCreate sets it
	 * from isTeacher().
	 */
	private String oldPkg = "com.ralsarex.mobile72.js";
	private MyCommonDialog dialog;
	private DataHelper dataHelper;
	/**
	 * Time of the last back press in milliseconds; 0 means the first press always shows the exit
	 * hint.
	 */
	private long mExitTime = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		LogUtils.d("MainActivity"+"MainActivity onCreate");
		// Created first so it exists before any survey submission can post its result to it.
		hndSFN = new HandlerSFNFeedbackComplete(this);
		isNeedUpdate = getIntent().getBooleanExtra(NEEDVERSIONUPDATE, false);
		// Runs before instance is published and before the layout is set, so the splash, login and
		// password screens close as soon as this one starts.
		finishObviousPage();
		instance = this;
		setContentView(R.layout.activity_main);
		if(isTeacher()){
			oldPkg = "com.ralsarex.mobile72.js";
		}else{
			oldPkg = "com.ralsarex.mobile72.js.parent";
		}
		
		slideMenu = getSlidingMenu();

		// 设置侧滑菜单的布局
		if (findViewById(com.ralsarex.ui.R.id.menu_frame) == null) {
			setBehindContentView(com.ralsarex.ui.R.layout.menu_frame);
		} else {
			View v = new View(this);
			setBehindContentView(v);
		}

		// 设置侧滑布局可用
		slideMenu.setSlidingEnabled(true);

		// 设置侧滑手势为全屏滑动
		slideMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		// 如果savedInstanceState不为空就获取保存好的Fragment，否则就newMainFragment
		if (savedInstanceState != null) {
			// Restored under the same "mContent" key that onSaveInstanceState writes; a new
			// MainFragment is created only when nothing was saved.
			mContent = getSupportFragmentManager().getFragment(
					savedInstanceState, "mContent");
		}
		if (mContent == null) {
			mContent = new MainFragment();
		}
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, mContent).commit();
		getSupportFragmentManager()
				.beginTransaction()
				.replace(com.ralsarex.ui.R.id.menu_frame, new MenuFragment())
				.commit();
		
		getAppInterfaceInfoConfigurable();

		slideMenu.setBehindOffsetRes(com.ralsarex.ui.R.dimen.slidingmenu_offset);

		slideMenu.setFadeEnabled(false);
		slideMenu.setBehindScrollScale(0.5f);
		slideMenu.setFadeDegree(0.3f);
		if(isTeacher()){
			slideMenu.setBackgroundImage(R.drawable.main_bg_teacher);
		}else{
			slideMenu.setBackgroundImage(R.drawable.main_bg_teacher);
		}
		
		slideMenu.setBehindCanvasTransformer(new CanvasTransformer() {
			@Override
			public void transformCanvas(Canvas canvas, float percentOpen) {
				// Scales the menu from 0.7 when closed to 1.0 when fully open, e.g. percentOpen
				// 0.5 gives 0.85. The pivot is left of the canvas, so it appears to grow in from
				// the left.
				float scale = (float) (percentOpen * 0.3 + 0.7);
				canvas.scale(scale, scale, -canvas.getWidth() / 2,
						canvas.getHeight() / 2);
			}

		});

		slideMenu.setAboveCanvasTransformer(new CanvasTransformer() {
			@Override
			public void transformCanvas(Canvas canvas, float percentOpen) {
				// Shrinks the content from 1.0 closed to 0.75 fully open, e.g. percentOpen 0.4
				// gives 0.9, pivoting on the left edge at mid-height.
				float scale = (float) (1 - percentOpen * 0.25);
				canvas.scale(scale, scale, 0, canvas.getHeight() / 2);
			}

		});
		dataHelper = DataHelper.getHelper(this);
		
		
		PackageInfo pi = null;
		// A missing package throws NameNotFoundException, which leaves pi null and falls through
		// to the update check.
		try {
			pi = getPackageManager().getPackageInfo(oldPkg, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The update check is skipped only when the older package is installed with versionCode
		// below 400000. It runs otherwise, and only if isNeedUpdate is true.
		if (pi != null && pi.applicationInfo != null && pi.versionCode < 400000) {
			
		} else {
			if (isNeedUpdate) {
				updateVersionByServer();
			}
		}
		
		Intent intent = getIntent();
		LogUtils.d("---> start to get share data...");
		if (null != intent) {
			int from = intent.getIntExtra("from", 0); // 来源
			LogUtils.d("---> from="+from);
			ShareProperty sharept = (ShareProperty) intent.getSerializableExtra("share_property");
			LogUtils.d("---> from2222 sharept="+sharept);
			// Only a launch with from == 10 and a ShareProperty extra opens the topic share
			// screen, which receives type 2 and from 12.
			if(null != sharept && 10 == from) {
				LogUtils.i("--->sharept:id"+sharept.getId() + " title="+sharept.getTitle());
				Intent tpIntent = new Intent(this, TopicShareActivity.class);
				tpIntent.putExtra("id", sharept.getId());
				tpIntent.putExtra("picurl", sharept.getPicurl());
				tpIntent.putExtra("title", sharept.getTitle());
				tpIntent.putExtra("durl", sharept.getDurl());
				tpIntent.putExtra("type", 2);
				tpIntent.putExtra("from", 12);
				startActivity(tpIntent);
			}else{
				LogUtils.d("err, sharept="+ sharept+" from="+from);
			}
		}else{
			LogUtils.e("---> intent is null!!");
		}
		
		int nmshare = mApp.getSp().getInt("share", 0);
		int loginshare = mApp.getSp().getInt(getAccountName()+"_share", 0);
		// Either the global or the per-account "share" flag set to 1 opens WriteTalkActivity. Both
		// flags are then reset to 0 so this fires once, and the discussion group list is not
		// fetched on this launch.
		if(nmshare == 1||loginshare == 1){
			startActivity(new Intent(this, WriteTalkActivity.class));
			mApp.getSp().edit().putInt("share", 0).commit();
			mApp.getSp().edit().putInt(mApp.getDefaultAccount().getLoginname()+"_share", 0).commit();
		} else {
			getDiscussionGroupsList();
		}
		// 登录时带来的问卷调查
		showSatisfaction();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
	}

	@Override
	public void onResume() {
		super.onResume();
		
		try {
			// The class id is stored as a string; a value that does not parse is caught below and
			// nothing is opened.
			long forward_class_id = Long.parseLong(BaseApplication.getInstance().getSp().getString(FORWARD_CLASS_ID, "0"));
			if(forward_class_id != 0){
				// Reset to "0" before the class screen starts, so the forward happens once rather
				// than on every resume.
				BaseApplication.getInstance().getSp().edit().putString(FORWARD_CLASS_ID, "0").commit();
				Intent i = ClassContainActivity.getIntent(this.getApplicationContext(), forward_class_id, 2);
				startActivity(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (dialog != null) {
			if (!dialog.isShowing()) {
			}
		}
		// MobclickAgent onResume and onPause are paired in these two callbacks for session
		// tracking.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 问卷调查
	 */
	private void showSatisfaction() {
		// The dialog appears only when satisfaction info exists with a non-empty title.
		if (mApp.getSatisfactionInfo() != null &&
				!StringUtils.isEmpty(mApp.getSatisfactionInfo().getSatisfactionTitle())) {
			ssdialog = new Dialog(this, R.style.MyDialogStyle_1);
			View view = LayoutInflater.from(this).inflate(R.layout.login_ss_dialog, null);
			Window window = ssdialog.getWindow();
			window.getDecorView().setPadding(0, 0, 0, 0);
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
			window.setAttributes(lp);
			window.setGravity(Gravity.TOP);
			window.setWindowAnimations(R.style.mystyle); 
			TextView questionTextView = (TextView) view.findViewById(R.id.contentTextView);
			questionTextView.setText(mApp.getSatisfactionInfo().getSatisfactionTitle());
			final TextView scoreTextView = (TextView) view.findViewById(R.id.ss_score);
			// Scores start at 10; the plus and minus buttons keep them between 1 and 10.
			scoreTextView.setText("10");
			ImageView addImageView = (ImageView) view.findViewById(R.id.add);
			ImageView minusImageView = (ImageView) view.findViewById(R.id.minus);
			addImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int rating = getIntFromTextView(scoreTextView.getText().toString());
					if (rating < 10) {
						rating++;
						scoreTextView.setText(rating +"");
					}
				}
			});
			minusImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int rating = getIntFromTextView(scoreTextView.getText().toString());
					if (rating > 1) {
						rating--;
						scoreTextView.setText(rating +"");
					}
				}
			});
			Button sureButton = (Button) view.findViewById(R.id.sure);
			sureButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					sRating = getIntFromTextView(scoreTextView.getText().toString());
					sendSFNToCmcc(sRating);
				}
			});
			// The dialog cannot be cancelled; it is dismissed by hndSFN once the submission
			// reports back, success or failure.
			ssdialog.setCancelable(false);
			ssdialog.setContentView(view);
			ssdialog.show();
		}
	}
	
	/**
	 * Strips any "分" suffix before parsing, e.g. "7分" gives 7; empty text gives the default 10. A
	 * value with other non-digit characters throws NumberFormatException from Integer.valueOf.
	 */
	private int getIntFromTextView(String temp) {
		int i = 10;
		if (!StringUtils.isEmpty(temp)) {
			String rating = temp.replace("分", "");
			i = Integer.valueOf(rating);
		}
		return i;
		
	}
	
	private void sendSFNToCmcc(int rating) {
		// The progress dialog shown here is closed in hndSFN.handleMessage when the submission
		// result arrives.
		ProgressDialogUtils.showProgressDialog("正在提交，请稍候", MainActivity.this, false);
		AccountData currentAccount = BaseApplication.getInstance().getDefaultAccount();
		String app_version = "";
		//当前客户端版本号
		PackageInfo pi = MoblieUtils.getPackageInfo(this);
		// app_version stays empty when package info is unavailable; otherwise it is the
		// versionCode as text.
		if(null != pi && null != pi.applicationInfo) {
			app_version = String.valueOf(pi.versionCode);
		}
		// The result is posted asynchronously to hndSFN, which dismisses the progress and survey
		// dialogs and, on success, calls sendSFNToMyService.
		CMCCFeedBack.asyncSendSFNWithHandler(this, Consts.APPKEY, currentAccount.getPhone(), currentAccount.getUserName(), 
				getResources().getString(com.ralsarex.ui.R.string.app_name), app_version, String.valueOf(rating), hndSFN);
	}
	
	/**
	 * Called only after a successful CMCCFeedBack submission; it posts the satisfaction id and
	 * sRating to the app's own server.
	 */
	private void sendSFNToMyService() {
		//提交给后台
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "satisfactionSubmit");
		params.put("satisfactionId", mApp.getSatisfactionInfo().getSatisfactionId());
		params.put("score", String.valueOf(sRating));
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_satisfactionSubmit,
				Method.POST, params, true, new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// The stored satisfaction info is cleared on any response and on errors;
						// the ret check below only decides whether success is logged.
						mApp.setSatisfactionInfo(null);
						if (response.optInt("ret") == 0) {
							LogUtils.i("MainActivity提交满意度到后台成功");
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mApp.setSatisfactionInfo(null);
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		getSupportFragmentManager().putFragment(outState, "mContent", mContent);
	}

	public static final String FORWARD_CLASS_ID = "forward_class_id";

	

	/**
	 * 结束闪屏，登陆，和修改密码界面
	 */
	private void finishObviousPage() {

		// Each screen is finished only if its static instance is set and not already finishing, so
		// calling this twice is harmless.
		if (SplashActivity.instance != null
				&& !SplashActivity.instance.isFinishing()) {
			SplashActivity.instance.finish();
		}

		if (LoginActivity.instance != null
				&& !LoginActivity.instance.isFinishing()) {
			LoginActivity.instance.finish();
		}
		if (AlterPasswordActivity.instance != null
				&& !AlterPasswordActivity.instance.isFinishing()) {
			AlterPasswordActivity.instance.finish();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onBackPressed() {
		// Clears application data and sends the task to the background instead of finishing, so
		// this activity stays alive.
		mApp.cleanDate();
		moveTaskToBack(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are forwarded to the current content fragment, which is always set after
		// onCreate.
		mContent.onActivityResult(requestCode, resultCode, data);

	}

	private void updateVersionByServer() {
		// Records the request time in the application before the version check is queued.
		mApp.setFirstversionReqTime(
				System.currentTimeMillis());
		HashMap<String, String> params = new HashMap<String, String>();
		String verNo = Utils.getVersionCode(this);
		String clientInfo = "JS," + "" + verNo + "," + Consts.getServer(isTeacher());
		params.put("commandtype", "uploadversion");
		params.put("clientinfo", Consts.getServer(isTeacher()));
		params.put("version", verNo);
		params.put("type", "1");
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
				Consts.SERVER_uploadversion, Method.POST, params, true,
				new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if (response.optInt("ret") == 0) {
							JSONObject data = response.optJSONObject("data");
							if (data != null) {
								String version = data.optString("version");
								final String description = data.optString("description");
								String created_at = data.optString("created_at");
								final String url = data.optString("url");
								Boolean update = data.optBoolean("update");
								Boolean forceUpdate = data.optBoolean("forceUpdate");
								// Update alone shows a dialog with a cancel button. Any case with
								// forceUpdate shows a non-cancelable dialog whose only button
								// opens the download URL. Neither flag shows nothing.
								if (update == true && forceUpdate == false) {
									dialog = new MyCommonDialog(MainActivity.this, "新版本提示", " 检测到最新版本:" + version + "\n " + description, "取消", "确定更新");
									dialog.setOkListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											update(url);
										}
									});
									dialog.setCancelListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if (dialog.isShowing()) {
												dialog.dismiss();
											}
										}
									});
									dialog.show();
								} else if (update == false && forceUpdate == true) {
									dialog = new MyCommonDialog(MainActivity.this, "新版本提示", " 检测到最新版本:" + version + "\n " + description, null, "确定更新");
									dialog.setCancelable(false);
									dialog.setOkListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											update(url);
										}
									});
									dialog.show();
								} else if (update == true && forceUpdate == true) {
									dialog = new MyCommonDialog(MainActivity.this, "新版本提示", " 检测到最新版本:" + version + "\n " + description, null, "确定更新");
									dialog.setCancelable(false);
									dialog.setOkListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											update(url);
										}
									});
									dialog.show();
								} else if (update == false && forceUpdate == false) {
								
							
								}
							}
						}
						else{
							// Non-zero ret codes are passed to StatusUtils.handleStatus; network
							// errors below are ignored.
							StatusUtils.handleStatus(response, MainActivity.this);
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}

	/**
	 * Opens the URL with ACTION_VIEW; returns 0 when the activity starts and -1 if parsing or
	 * launching throws, for example when nothing can handle the URL.
	 */
	private int update(String url) {
		int ret = -1;
		try {
			Uri uri = Uri.parse(url);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
			ret = 0;
		} catch (Exception e) {

		}
		return ret;
	}
	
	
	private void getAppInterfaceInfoConfigurable() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "getAppInterfaceInfoConfigurable");
		params.put("systemType", "1");
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_getAppInterfaceInfoConfigurable,
				Method.POST, params, true, new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						LogUtils.i(TAG+":getAppInterfaceInfoConfigurable:response=" + response);
						if (response.optInt("ret") == 0) {
							// The three tab titles go to MainFragment through its handler as
							// message what 1, if that handler exists yet. They are also stored on
							// the application, so the titles are kept even when the handler is
							// null.
							SkinInfo skinInfo = new SkinInfo();
							skinInfo.setTabBarOneTitle(response.optString("tabBarOneTitle"));
							skinInfo.setTabBarTwoTitle(response.optString("tabBarTwoTitle"));
							skinInfo.setTabBarFourTitle(response.optString("tabBarFourTitle"));
							Message msg = new Message();
							msg.what = 1;
							msg.obj = skinInfo;
							if(MainFragment.showNotifyHandler != null) {
								MainFragment.showNotifyHandler.sendMessage(msg);
							}
							mApp.setSkinInfo(skinInfo);
						} else {
							LogUtils.d(TAG+"客户端页面可定制接口 没有可以定制的");
							// Any non-zero ret clears the stored skin info, so no custom titles
							// remain from an earlier response.
							mApp.setSkinInfo(null);
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtils.d(TAG+"客户端页面可定制接口 获取失败");
						//错误不处理
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}
	
	/**
	 * Created in onCreate and passed to CMCCFeedBack as the callback target for survey results.
	 */
	HandlerSFNFeedbackComplete hndSFN;
    class HandlerSFNFeedbackComplete extends Handler {
        
    	/**
    	 * Holds the activity weakly; ssdialog and sendSFNToMyService are still reached through the
    	 * enclosing instance.
    	 */
    	WeakReference<MainActivity> mActivity;
        
    	HandlerSFNFeedbackComplete(MainActivity activity) {
            mActivity = new WeakReference<MainActivity>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
        	ProgressDialogUtils.dismissProgressBar();
        	MainActivity theActivity = mActivity.get();
        	// msg.what 0 means CMCCFeedBack accepted the score; only then is it also sent to the
        	// app's own server. Both paths close the survey dialog.
        	if(msg.what != 0) {
        		Toast.makeText(theActivity, "满意度调查提交失败", Toast.LENGTH_LONG).show();
        		LogUtils.d(TAG+"error == " + msg.obj);
        	} else {
        		Toast.makeText(theActivity, "满意度调查提交成功", Toast.LENGTH_SHORT).show();
        		LogUtils.d(TAG+"满意度调查提交cmcc成功"+ msg.obj);
        		sendSFNToMyService();
        	}
        	if (ssdialog != null) {
        		ssdialog.dismiss();
        	}
        }
    }
    
    /**
     * 获取讨论组列表
     */
    private void getDiscussionGroupsList() {
    	HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "discussionGroupsList");
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_discussionGroupsList,
				Method.POST, params, true, new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if (response.optInt("ret") == 0) {
							try {
								// The list is parsed before the local tables are emptied, so a
								// parse failure leaves the old discussion and member rows in
								// place.
								List<DiscussionData> discuss_list = DiscussionData.parseFromJsonList(response.optJSONArray("data"));
								// Both tables are cleared before saving, so the local store holds
								// exactly the server list; an empty or null list leaves them
								// empty.
								mApp.mHelper.getDiscussionDao().deleteBuilder().delete();
								mApp.mHelper.getRefDiscussionMemberDao().deleteBuilder().delete();
								if (null != discuss_list&& discuss_list.size() > 0) {
									for(int i = 0; i < discuss_list.size(); i++){
										DiscussionData discussionData = discuss_list.get(i);
										DiscussionData.saveDiscussion(mApp.mHelper, discussionData);
									}
								}	
							} catch (Exception ex){
								ex.printStackTrace();
							}
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						StatusUtils.handleError(error, context);
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Two back presses within 2000 ms finish the activity, e.g. presses at t and t+1500
			// exit. A press at t+2500 shows the hint again and restarts the window.
			if((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			}else {
				finish();
			}
			// The back key is always consumed here; other keys go to the default handling.
			handled = true;
		}else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
