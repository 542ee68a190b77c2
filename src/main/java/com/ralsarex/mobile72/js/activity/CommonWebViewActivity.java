/*
 * Shows a web page whose address comes from the launching intent, in a WebView with JavaScript on
 * and a bridge object the page's script can call. initParam reads the "title" and "url" extras
 * before initView checks the address and loads it. Links to anything other than http or https are
 * refused with a toast. Through the bridge, the page can rename the screen or return five search
 * values to the caller and close it. Back, by button or key, steps through the WebView history
 * before finishing.
 */
package com.ralsarex.mobile72.js.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.javascript.BaseJavaScript;
import com.ralsarex.mobile72.js.utils.T;
import com.ralsarex.mobile72.js.utils.Utilities;
import com.ralsarex.mobile72.sz.R;

@SuppressLint({ "SetJavaScriptEnabled", "NewApi", "JavascriptInterface" })
public class CommonWebViewActivity extends BaseActivity implements OnClickListener {
	public static final int RESULT_SEARCH = 100;

	private static final String TAG = CommonWebViewActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_webview);
		// initParam has to run first, because initView reads url.
		initParam();
		initView();
	}

	private String title;
	private String url;

	private void initParam() {
		title = getIntent().getStringExtra("title");
		setTitle(title);
		url = getIntent().getStringExtra("url");
	}

	private WebView mWebView;

	private void initView() {
		findViewById(R.id.back).setOnClickListener(this);

		// Only the prefix is checked, so "https" passes too. On failure mWebView stays null, and
		// goBack and onDestroy rely on their null checks.
		if (!url.startsWith("http")) {
			T.showShort(this, "地址格式不对");
			return;
		}
		mWebView = (WebView) findViewById(R.id.webView);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		Utilities.setPageCacheCapacity(webSettings);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true cancels navigation to any other scheme, such as "tel:", and the
				// current page stays. Returning super lets the WebView load the link itself.
				if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
					return super.shouldOverrideUrlLoading(view, url);
				} else {
					T.showShort(CommonWebViewActivity.this.context, "地址格式不对");
					return true;
				}
			}
		});

		javascript = new LocalJavaScript();
		if (javascript != null) {
			javascript.context = this.context;
			// The page's script reaches the bridge under the name held in javascript.name.
			mWebView.addJavascriptInterface(javascript, javascript.name);
		}

		mWebView.loadUrl(url);
	}

	private LocalJavaScript javascript = null;

	/** Bridge exposed to the page's JavaScript */
	private class LocalJavaScript extends BaseJavaScript {

		@JavascriptInterface
		public void modifyH5Title(final String title, String isShow_Search) {
			// the page's script calls on the web view's thread; the title is set on the UI thread
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					CommonWebViewActivity.this.setTitle(title);
				}
			});
		}

		@JavascriptInterface
		public void findResList00(String studySection, String textbook, String subjectid, String gradeid, String term) {
			// The five values are joined with commas in argument order, e.g. "1,2,3,4,5", and a
			// null argument becomes the text "null". The caller receives the result under
			// "jsonString" with RESULT_OK.
			String jsonString =  "" + studySection + "," + textbook + "," + subjectid
					+ "," + gradeid + "," + term;
			Intent intent = new Intent();
			intent.putExtra("jsonString", jsonString);
			CommonWebViewActivity.this.setResult(Activity.RESULT_OK, intent);
			CommonWebViewActivity.this.finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			goBack();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here and never reaches super, so it walks the page history
		// first.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private boolean goBack() {
		// With no history, or no WebView because the address was rejected, the activity finishes.
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			finish();
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		if (mWebView != null) {
			mWebView.removeAllViews();
			mWebView.destroy();
		}
		Utilities.setConfigCallback(null);
		super.onDestroy();
	}

}
