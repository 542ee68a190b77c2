/*
 * Shadows WebView for tests that list it in @Config. postUrl stores its address and body in public
 * fields, then loads the address as loadUrl does, so the base shadow's last loaded URL shows it
 * too. Each post overwrites the fields, and they stay null until the first post.
 */
package com.ralsarex.mobile72.js.web;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView with postUrl kept: the address and body the page was POSTed with. */
@Implements(WebView.class)
public class ShadowPostingWebView extends ShadowWebView {
	public String lastPostUrl;
	public byte[] lastPostData;

	@Implementation
	protected void postUrl(String url, byte[] postData) {
		lastPostUrl = url;
		lastPostData = postData;
		loadUrl(url);
	}
}
