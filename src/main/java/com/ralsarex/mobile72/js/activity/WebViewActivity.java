/*
 * Shows one web page from the "url" extra under a title bar. onCreate reads the extras and lets
 * initView, which subclasses extend, set up the view. Only then does it load the url, so bridges
 * added in initView exist before the page runs. Link handling, the progress bar and back
 * navigation go through the WebView clients and goBack. Subclasses decide through opensInView
 * which links stay inside.
 */
package com.ralsarex.mobile72.js.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.utils.T;
import com.ralsarex.mobile72.js.utils.Utilities;
import com.ralsarex.mobile72.sz.R;

/**
 * 内置浏览器：标题栏（返回、标题）加网页，GET 打开 url。
 * 由 AdActionUtils 打开，extras：url、title。
 */
@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
public class WebViewActivity extends BaseActivity implements OnClickListener {

	protected String title;
	protected String url;

	protected WebView mWebView;
	private ProgressBar bar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_webview);
		initParam();
		initView();
		// A missing or non-http url leaves the screen open on a blank page with a toast.
		if (url == null || !url.startsWith("http")) {
			T.showShort(this, "地址格式不对");
			return;
		}
		mWebView.loadUrl(url);
	}

	private void initParam() {
		title = getIntent().getStringExtra("title");
		url = getIntent().getStringExtra("url");
		setTitle(title);
	}

	/** 设置标题栏和网页；子类在这里加自己的视图和 js 接口，网页在它之后才加载 */
	protected void initView() {
		findViewById(R.id.back).setOnClickListener(this);
		bar = (ProgressBar) findViewById(R.id.myProgressBar);
		mWebView = (WebView) findViewById(R.id.webView);

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setSavePassword(false);
		Utilities.setPageCacheCapacity(webSettings);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// removeJavascriptInterface exists from API 11 on, hence the version check; these
			// names are taken out of the page's JavaScript scope.
			mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
			mWebView.removeJavascriptInterface("accessibility");
			mWebView.removeJavascriptInterface("accessibilityTraversal");
		}
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every branch returns true, so the WebView never loads a link by itself. Http(s)
				// links that opensInView accepts are loaded explicitly here; everything else goes
				// to an ACTION_VIEW intent.
				if ((url.startsWith("http:") || url.startsWith("https:")) && opensInView(url)) {
					view.loadUrl(url);
				} else {
					// tel:、sms:、应用市场等链接交给系统
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (Exception e) {
						T.showShort(WebViewActivity.this, "无法打开该链接");
					}
				}
				return true;
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				bar.setProgress(newProgress);
				// The bar hides once loading reaches 100 and shows again when a new load starts.
				bar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
				super.onProgressChanged(view, newProgress);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			goBack();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			// Consuming the back key lets it step back through the page history before it closes
			// the screen.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** 链接是否在本界面打开；否则交给系统 */
	protected boolean opensInView(String target) {
		return true;
	}

	/** 网页能后退就后退，否则关闭界面 */
	private void goBack() {
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			finish();
		}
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
