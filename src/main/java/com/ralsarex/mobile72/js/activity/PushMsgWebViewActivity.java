/*
 * Shows a remote page in a WebView for push, subscription and discovery notifications. The static
 * builders at the bottom pack a title, URL, form params, an optional JavaScript bridge and a
 * forWhat code into the intent, and initData reads them back. initData first sends the broadcasts
 * that clear unread badges for the forWhat case and marks a stored push message read, then
 * configures the WebView and calls loadUrl. loadUrl chooses between a GET with a token and a form
 * POST built from params. onKeyDown reuses loadUrl to return to the start page when the back
 * history is one step deep.
 */
package com.ralsarex.mobile72.js.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.j256.ormlite.stmt.UpdateBuilder;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.PushMessage;
import com.ralsarex.mobile72.js.data.SubscriptionMessage;
import com.ralsarex.mobile72.js.datasource.DataHelper;
import com.ralsarex.mobile72.js.javascript.BaseJavaScript;
import com.ralsarex.mobile72.js.utils.StringUtils;
import com.ralsarex.mobile72.js.utils.T;
import com.ralsarex.mobile72.js.utils.UriUtil;
import com.ralsarex.mobile72.js.utils.Utilities;
import com.ralsarex.mobile72.sz.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import org.apache.http.util.EncodingUtils;

/**
 * HTML界面
 * 
 */
@SuppressLint({ "SetJavaScriptEnabled", "NewApi",
		"JavascriptInterface" })
public class PushMsgWebViewActivity extends BaseActivity implements
		View.OnClickListener {

	public static final String KEY_TITLE = "title";
	public static final String KEY_URL = "url";
	public static final String KEY_PARAMS = "params";
	public static final String KEY_TOKEN = "token";
	public static final String KEY_JAVASCRIPT = "javascript";
	public static final String KEY_BUDDY_ID = "buddyId";
	/** The id of the stored PushMessage a notification opens the page for. */
	public static final String KEY_PUSH_MESSAGE_ID = "pushMessageId";
	// Set in initUI before initData configures and loads it.
	private WebView mWebView;
	private boolean isPost = true;
	// Start address taken from the intent. It is also the host the link filter compares against
	// and the page loadUrl reloads on back.
	private String url;
	// Form fields for the POST body; they are read only when token is empty.
	private HashMap<String,String> params = null;
	private String token;
	// Bridge exposed to page scripts. While it is null, every http(s) link stays in the WebView;
	// once it is set, only same-host links do.
	private BaseJavaScript javascript = null;

	private boolean isSubscription = false;

	public static final String KEY_START_FOR_WHAT="forWhat";

	
	// Values of the forWhat extra that initData switches on. Only getIntentForSubscription writes
	// that extra, and any other value, including the default 0, sends no broadcast.
	public interface StartForWhat{
		public static final int forDefault = 0;
		public static final int forSubscription = 2;
		public static final int forHuodong = 3;
		public static final int forHuati = 4;
		public static final int forClassSMS = 6;
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_webview);
		// initUI must run first because initData uses mWebView.
		initUI();
		initData();
	}


	private void initUI() {
		findViewById(R.id.back).setOnClickListener(this);
		mWebView = (WebView) findViewById(R.id.webView);
	}

	private void initData() {
		int from = getIntent().getIntExtra(KEY_START_FOR_WHAT, StartForWhat.forDefault);
		switch (from) {
		// Broadcasts a refresh, then clears the unread flag and count for the buddy id extra; a
		// missing id gives the preference key "unreadSub_null".
		case  StartForWhat.forSubscription:
			Intent it1 = new Intent("push_message_receiver_action");
			sendBroadcast(it1);
			saveSubscription(getIntent().getStringExtra(KEY_BUDDY_ID));
			break;
		// Tells listeners that message type 1 has no unread items; forHuati does the same with
		// type 2.
		case StartForWhat.forHuodong:
			Intent intent2 = new Intent("broadcast_action_faxian_unread");
			intent2.putExtra("msgType", 1);
			intent2.putExtra("hasUnread", 0);
			sendBroadcast(intent2);
			break;
		case StartForWhat.forHuati:
			Intent intent3 = new Intent("broadcast_action_faxian_unread");
			intent3.putExtra("msgType", 2);
			intent3.putExtra("hasUnread", 0);
			sendBroadcast(intent3);
			break;
		case StartForWhat.forClassSMS:
			Intent it2 = new Intent("RECEIVER_JXHD");
			sendBroadcast(it2);
			
			Intent it3 = new Intent("broadcast_action_push_class_sms");
			sendBroadcast(it3);
			
		}
		// opened from its notification: the push's row in the message centre is read
		if (getIntent().hasExtra(KEY_PUSH_MESSAGE_ID)) {
			try {
				UpdateBuilder<PushMessage, Integer> builder = getDBHelper().getPushMessageDao().updateBuilder();
				// Matches on the id column; if the extra is present but not stored as a long, the
				// lookup uses id 0.
				builder.where().eq("id", getIntent().getLongExtra(KEY_PUSH_MESSAGE_ID, 0));
				builder.updateColumnValue("readFlag", 1);
				builder.update();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// Sent even when the update threw, so the message centre reloads either way.
			sendBroadcast(new Intent(MessageCenterActivity.RECEIVER_PUSHMESSAGE_RELOAD));
		}
		
		boolean isSubscription = getIntent().getBooleanExtra("isSubscription", true);
		
		url = getIntent().getStringExtra(KEY_URL);
		isPost = getIntent().getBooleanExtra("isPost", true);
		params = (HashMap<String, String>) getIntent().getSerializableExtra(KEY_PARAMS);
		token = getIntent().getStringExtra(KEY_TOKEN);
		
		// Falls back to "详情" when the title extra is missing or empty.
		setTitle(TextUtils.isEmpty(getIntent().getStringExtra(KEY_TITLE))?"详情":getIntent().getStringExtra(KEY_TITLE));

		// url must be non-null here. A value not starting with "http" shows a toast and returns
		// before the WebView is set up, leaving the page blank.
		if (!url.startsWith("http")) {
			T.showShort(this, "地址格式不对");
			return;
		}

		WebViewClient wvc = new WebViewClient() {
		};
		mWebView.setWebViewClient(wvc);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		Utilities.setPageCacheCapacity(webSettings);
		// Replaces the client set just above; this is the one in effect.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				LogUtils.d(url);
				// With a bridge loaded from host a.com, a link to b.com goes to ACTION_VIEW while
				// a link on a.com stays; without a bridge, both stay. A non-http link such as tel:
				// always leaves the WebView. Returning true stops the WebView loading it, and if
				// no app handles it the tap does nothing.
				if (url != null
						&& (url.startsWith("http://") || url
								.startsWith("https://"))
						&& (javascript == null || UriUtil.isSameHost(PushMsgWebViewActivity.this.url, url))) {
					return super.shouldOverrideUrlLoading(view, url);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					return true;
				}
			}
		});

		// The bridge is attached after the client, but the client reads the javascript field on
		// every link, so it sees the bridge. Before registration the bridge gets the context field
		// and this WebView, and page scripts reach it under javascript.name.
		if (getIntent().hasExtra(KEY_JAVASCRIPT)) {
			javascript = (BaseJavaScript) getIntent().getSerializableExtra(
					KEY_JAVASCRIPT);
			if (javascript != null) {
				javascript.context = context;
				javascript.mWebView = mWebView;
				mWebView.addJavascriptInterface(javascript, javascript.name);
			}
		}
		loadUrl();
	}

	private void loadUrl() {
		// An empty token selects a form POST, which needs params to hold commandtype, extend, sig
		// and secretStr; origin is always "K12". For example, a commandtype of "a b" is encoded as
		// "a+b".
		if(StringUtils.isEmpty(token)){
			String postData = "";
			try {
				postData = "commandtype="+URLEncoder.encode(params.get("commandtype"),"UTF-8")+
						"&extend="+URLEncoder.encode(params.get("extend"),"UTF-8")+
						"&origin="+"K12"+
						"&sig="+URLEncoder.encode(params.get("sig"),"UTF-8")+
						"&secretStr="+URLEncoder.encode(params.get("secretStr"),"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			mWebView.postUrl(url, EncodingUtils.getBytes(postData, "base64"));
		}else{
			LogUtils.e(url);
			// The token is appended after "?", which assumes url carries no query string.
			mWebView.loadUrl(url+"?token="+token);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mWebView != null && mWebView.canGoBack()) {

				LogUtils.d("tag_" + mWebView.getUrl());

				// This is false when exactly one page sits behind the current one. In that case
				// the start page is reloaded instead of going back, and history is cleared a
				// second later so the next back press finishes. With two or more pages behind, it
				// steps back one.
				boolean isBack2Head = mWebView.canGoBackOrForward(-2);
				if (!isBack2Head) {
					// only one page back: reload the start page and drop the history
					loadUrl();
					mWebView.postDelayed(new Runnable() {
										
										@Override
										public void run() {
											mWebView.clearHistory();
										}
									}, 1000);
				} else {
					mWebView.goBack();
				}
				return true;
			} else {
				// With no history the activity finishes, and the key event still goes on to super.
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Child views are removed before destroy.
		if (mWebView != null) {
			mWebView.removeAllViews();
			mWebView.destroy();
		}
		Utilities.setConfigCallback(null);
	}

	/**
	 * 跳转HTML
	 * 
	 * @param context
	 * @param title
	 * @param url
	 * @param isPost
	 * @param hashMap
	 */
	public static void actionStart(Context context, String title, String url,
			boolean isPost, HashMap<String,String> hashMap) {
		// Delegates with no bridge.
		actionStart(context, title, url, isPost, hashMap, null);
	}

	/**
	 * 跳转HTML
	 * 
	 * @param context
	 * @param title
	 * @param url
	 * @param isPost
	 * @param hashMap
	 * @param javascript
	 */
	public static void actionStart(Context context, String title, String url,
			boolean isPost, HashMap<String,String> hashMap, BaseJavaScript javascript) {
		// No forWhat extra is set, so initData runs no broadcast branch.
		Intent intent = new Intent(context, PushMsgWebViewActivity.class);
		intent.putExtra(KEY_TITLE, title);
		intent.putExtra(KEY_URL, url);
		intent.putExtra("isPost", isPost);
		intent.putExtra(KEY_PARAMS, hashMap);
		if (javascript != null) {
			intent.putExtra(KEY_JAVASCRIPT, javascript);
		}
		context.startActivity(intent);
	}

	/**
	 * 跳转订阅
	 * 
	 * @param context
	 * @param title
	 * @param buddyId
	 * @param url
	 * @param params
	 * @param isPost
	 * @param javaScript
	 */
	public static void startForSubscription(Context context, String title,
			String buddyId, String url, HashMap<String,String> params, boolean isPost,
			BaseJavaScript javaScript) {
		// Same extras as getIntent, but it starts the activity directly. It sets isSubscription
		// and no forWhat, so saveSubscription is never reached from here.
		Intent intent = new Intent(context, PushMsgWebViewActivity.class);
		intent.putExtra(KEY_TITLE, title);
		intent.putExtra(KEY_URL, url);
		intent.putExtra(KEY_PARAMS, params);
		intent.putExtra(KEY_BUDDY_ID, buddyId);
		if (javaScript != null) {
			intent.putExtra(KEY_JAVASCRIPT, javaScript);
		}
		intent.putExtra("isSubscription", true);
		context.startActivity(intent);
	}

	/**
	 * 跳转订阅
	 * 
	 * @param context
	 * @param title
	 * @param buddyId
	 * @param url
	 * @param params
	 * @param isPost
	 * @param javaScript
	 */
	public static Intent getIntent(Context context, String title,
			String buddyId, String url, HashMap<String,String> params, boolean isPost,
			BaseJavaScript javaScript) {
		Intent intent = new Intent(context, PushMsgWebViewActivity.class);
		intent.putExtra(KEY_TITLE, title);
		intent.putExtra(KEY_URL, url);
		intent.putExtra(KEY_PARAMS, params);
		intent.putExtra(KEY_BUDDY_ID, buddyId);
		if (javaScript != null) {
			intent.putExtra(KEY_JAVASCRIPT, javaScript);
		}
		intent.putExtra("isSubscription", true);
		return intent;
	}

	/**
	 * intent 跳转订阅
	 */
	public static Intent getIntentForSubscription(Context context, String title,
			String buddyId, String url, HashMap<String,String> params, boolean isPost,
			BaseJavaScript javaScript, int forWhat) {
		// The only builder that sets forWhat, which picks the initData branch. With
		// forSubscription, the buddy id becomes the key that saveSubscription clears.
		Intent intent = new Intent(context, PushMsgWebViewActivity.class);
		intent.putExtra(KEY_TITLE, title);
		intent.putExtra(KEY_URL, url);
		intent.putExtra(KEY_PARAMS, params);
		intent.putExtra(KEY_BUDDY_ID, buddyId);
		if (javaScript != null) {
			intent.putExtra(KEY_JAVASCRIPT, javaScript);
		}
		intent.putExtra(KEY_START_FOR_WHAT, forWhat);
		return intent;
	}

	/**
	 * intent 跳转活动
	 */
	public static Intent getIntentForHuoDong(Context context, String title,
			String buddyId, String url, HashMap<String,String> params, boolean isPost,
			BaseJavaScript javaScript) {
		Intent intent = new Intent(context, PushMsgWebViewActivity.class);
		intent.putExtra(KEY_TITLE, title);
		intent.putExtra(KEY_URL, url);
		intent.putExtra(KEY_PARAMS, params);
		intent.putExtra(KEY_BUDDY_ID, buddyId);
		if (javaScript != null) {
			intent.putExtra(KEY_JAVASCRIPT, javaScript);
		}
		intent.putExtra("isHuoDong", true);
		return intent;
	}

	// Clears unread state in two places. The first is the boolean "unreadSub_"+id in the per-user
	// preferences file "Sub_"+userId, written synchronously by commit. The second is the count of
	// the first SubscriptionMessage row whose id matches. With no matching row, only the
	// preference changes; a database error is printed and leaves the preference already cleared.
	private void saveSubscription(String id) {
		// 重置订阅未读数
		SharedPreferences sp = BaseApplication.getInstance()
				.getSharedPreferences(
						"Sub_"
								+ BaseApplication.getInstance().getDefaultAccount().getUserId(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("unreadSub_" + id, false);
		editor.commit();
		DataHelper dh = DataHelper.getHelper(this);

		try {
			List<SubscriptionMessage> list = dh.getSubscriptionMessageDao()
					.queryForEq("id", id);
			if (list != null && list.size() > 0) {
				list.get(0).count = 0;
				dh.getSubscriptionMessageDao().update(list.get(0));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
