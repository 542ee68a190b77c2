/*
 * Shows the class circle page for one class in a WebView. newInstance stores the class id in the
 * arguments, onCreate reads it back, and onCreateView sets up the WebView, registers the
 * JxhdJavaScript bridge and posts the encrypted form through loadUrl. onResult calls loadUrl again
 * to reload, and goBack lets the host send the back key into the page history. onDestroyView
 * destroys the WebView and clears the field, which is why loadUrl and goBack check for null.
 */
package com.ralsarex.mobile72.js.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.Common;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.app.BaseFragment;
import com.ralsarex.mobile72.js.javascript.JxhdJavaScript;
import com.ralsarex.mobile72.js.utils.UriUtil;
import com.ralsarex.mobile72.sz.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.util.EncodingUtils;

/**
 * 班级圈：班级圈H5页面
 */
public class BanjiquanFragment extends BaseFragment {

	private static final String KEY_CLASS_ID = "classId";

	private long classId;

	private WebView mWebView;

	public static BanjiquanFragment newInstance(long classId) {
		BanjiquanFragment fragment = new BanjiquanFragment();
		Bundle args = new Bundle();
		args.putLong(KEY_CLASS_ID, classId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments classId stays 0 and the page is requested for class "0".
		if (getArguments() != null) {
			classId = getArguments().getLong(KEY_CLASS_ID);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_banjiquan, container, false);
		mWebView = (WebView) view.findViewById(R.id.wvBanjiquan);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setDomStorageEnabled(true);
		// With caching off, every reload fetches fresh content, so a new post shows after
		// onResult.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);
		mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
		mWebView.removeJavascriptInterface("accessibility");
		mWebView.removeJavascriptInterface("accessibilityTraversal");
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only http or https links on the same host as Consts.H5_CLASS_CIRCLE stay in this
				// WebView; every other link, including other schemes, goes out as an ACTION_VIEW
				// intent.
				if ((url.startsWith("http:") || url.startsWith("https:"))
						&& UriUtil.isSameHost(Consts.H5_CLASS_CIRCLE, url)) {
					view.loadUrl(url);
				} else {
					try {
						// If no app handles the link, the exception is printed and the click is
						// dropped.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Returning true in both branches means this method has handled the navigation
				// itself.
				return true;
			}
		});
		JxhdJavaScript javascript = new JxhdJavaScript();
		// The bridge gets the hosting Activity and this WebView before it is registered, so page
		// scripts can use it from the first load.
		javascript.context = getActivity();
		javascript.mWebView = mWebView;
		mWebView.addJavascriptInterface(javascript, javascript.name);
		// Called after the bridge is added, so the first page already sees it.
		loadUrl();
		return view;
	}

	/**
	 * 加载（或重新加载）本班的班级圈页面，参数和NewWebViewActivity一样加密后post
	 */
	public void loadUrl() {
		if (mWebView == null) {
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("classId", String.valueOf(classId));
		// If encoding fails, str stays empty and the page is still posted with an empty body.
		String str = "";
		try {
			// Common.h5_Des3_2 turns the classId map into the commandtype, extend, sig, secretStr
			// and secretVersion values read below.
			HashMap<String, String> p = Common.h5_Des3_2(params);
			// userType is sent as 1 for a teacher account and 3 for anyone else.
			str = "commandtype=" + URLEncoder.encode(p.get("commandtype"), "UTF-8")
					+ "&extend=" + URLEncoder.encode(p.get("extend"), "UTF-8")
					+ "&origin=" + "K12"
					+ "&sig=" + URLEncoder.encode(p.get("sig"), "UTF-8")
					+ "&secretStr=" + URLEncoder.encode(p.get("secretStr"), "UTF-8")
					+ "&secretVersion=" + URLEncoder.encode(p.get("secretVersion"), "UTF-8")
					+ "&osType=aa" + "&userType=" + (BaseApplication.getInstance().isTeacher() ? 1 : 3);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		LogUtils.d("banjiquan posturl:" + Consts.H5_CLASS_CIRCLE);
		mWebView.postUrl(Consts.H5_CLASS_CIRCLE, EncodingUtils.getBytes(str, "base64"));
	}

	/**
	 * 返回班级圈的上一页；没有上一页时返回false
	 */
	public boolean goBack() {
		// Returns false when the page has no history or the view is already destroyed, so the
		// caller can fall back to its normal back behaviour.
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return false;
	}

	/**
	 * 发表说说后刷新班级圈
	 */
	public void onResult() {
		loadUrl();
	}

	@Override
	public void onDestroyView() {
		if (mWebView != null) {
			// Clearing the field after destroy turns later loadUrl and goBack calls into no-ops
			// until onCreateView runs again.
			mWebView.destroy();
			mWebView = null;
		}
		super.onDestroyView();
	}
}
