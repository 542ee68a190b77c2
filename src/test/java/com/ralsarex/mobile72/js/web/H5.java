/*
 * Fills in for the web engine Robolectric lacks. load takes the URL and any POST body
 * ShadowPostingWebView recorded, fetches the page over HTTP and runs its body onload; text, tap
 * and follow then match the returned HTML with regular expressions, so the pages must use
 * double-quoted attributes in a fixed order. run joins its JavaBridge thread before returning, so
 * a bridge call's effects are visible right after tap. result and returnResult deliver the
 * activity results that bridge calls wait for.
 */
package com.ralsarex.mobile72.js.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ralsarex.mobile72.js.AppDriver;
import com.ralsarex.mobile72.js.Common;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.activity.NewWebViewActivity;
import com.ralsarex.mobile72.js.javascript.JxhdJavaScript;
import com.ralsarex.mobile72.sz.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the part of the WebView's engine, which Robolectric lacks: fetches the page the web view was
 * asked for from the stub server (POST with the body the app built, or GET), and runs the page's
 * onload and buttons by calling the bridge ("injs") methods their JavaScript names on a thread of their
 * own (as the web view's JavaBridge thread), and follows its links.
 */
public class H5 {
	public final WebView webView;
	/**
	 * The HTML is fetched once; text and tap read this snapshot, never a refetched page.
	 */
	public final String html;

	private H5(WebView webView, String html) {
		this.webView = webView;
		this.html = html;
	}

	/** The page the screen's web view (R.id.webView) was last asked for, as the server answers it; its onload run. */
	public static H5 load(Activity screen) throws Exception {
		return load((WebView) screen.findViewById(R.id.webView));
	}

	/** The page the web view was last asked for, as the server answers it; its onload run. */
	public static H5 load(WebView webView) throws Exception {
		// Shadow.extract needs the test class to configure ShadowPostingWebView, as AvatarTest and
		// BridgeTest do.
		ShadowPostingWebView shadow = Shadow.extract(webView);
		String url = shadow.getLastLoadedUrl();
		assertNotNull("the page loaded nothing", url);
		// The page is POSTed only when the last loaded URL equals the recorded post URL; a later
		// plain load of another URL turns it into a GET.
		boolean post = url.equals(shadow.lastPostUrl);
		H5 page = new H5(webView, fetch(url, post ? shadow.lastPostData : null));
		// onload must be the body's first attribute, double-quoted; only that one call runs.
		Matcher onload = Pattern.compile("<body onload=\"([^\"]*)\"").matcher(page.html);
		if (onload.find()) {
			page.run(onload.group(1));
		}
		return page;
	}

	/** Opens a class notice's detail page from the screen, as the class page does. */
	public static H5 notice(AppDriver driver, Activity from, long id) throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("messageId", String.valueOf(id));
		params.put("smsMessageType", "2");
		NewWebViewActivity.actionStart(from, "详情", Consts.H5_JxhdDetailUrlAddress, true, Common.h5_Des3(params),
				new JxhdJavaScript(), "");
		return load(driver.waitFor(NewWebViewActivity.class, 3000));
	}

	static String fetch(String url, byte[] post) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Only a body makes the request a POST; null leaves it a GET.
		if (post != null) {
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(post);
			}
		}
		// Any status other than 200 fails, with the URL and the code in the message.
		assertTrue(url + " answered " + c.getResponseCode(), c.getResponseCode() == 200);
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			in.transferTo(buf);
			// The body is decoded as UTF-8 whatever charset the server sends.
			return buf.toString(StandardCharsets.UTF_8);
		}
	}

	/** Delivers the result of the screen's last startActivityForResult, checking its request code; returns its intent. */
	public static Intent result(Activity screen, int requestCode, int resultCode, Intent data) {
		// getNextStartedActivityForResult consumes the recorded request, so results must be
		// delivered in the order the screen started them.
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertNotNull("nothing started for a result", started);
		assertEquals(requestCode, started.requestCode);
		shadowOf(screen).receiveResult(started.intent, resultCode, data);
		return started.intent;
	}

	/** Hands a finished screen's result to the screen that started it for a result. */
	public static void returnResult(Activity parent, int requestCode, Activity child) {
		// The child's result code and intent are passed as they are to the parent, checked against
		// the parent's next started request.
		result(parent, requestCode, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** The text of the element with the id. */
	public String text(String id) {
		// The element's text runs from its tag to the next "<", so nested markup yields only the
		// text before it; null when the id is absent.
		Matcher m = Pattern.compile("id=\"" + id + "\"[^>]*>([^<]*)<").matcher(html);
		return m.find() ? m.group(1) : null;
	}

	/** Taps the page's button: runs its onclick. */
	public void tap(String buttonId) throws Exception {
		// The button tag must have id directly followed by onclick, both double-quoted.
		Matcher m = Pattern.compile("<button id=\"" + buttonId + "\" onclick=\"([^\"]*)\"").matcher(html);
		assertTrue("no button " + buttonId + " in " + html, m.find());
		run(m.group(1));
	}

	/** Follows the page's link (an a element with the id) as the web view would: the page it leads to. */
	public H5 follow(String linkId) throws Exception {
		Matcher m = Pattern.compile("<a id=\"" + linkId + "\" href=\"([^\"]*)\"").matcher(html);
		assertTrue("no link " + linkId + " in " + html, m.find());
		// &amp; in the href is unescaped before fetching, and followed links are always fetched
		// with GET.
		return new H5(webView, fetch(m.group(1).replace("&amp;", "&"), null));
	}

	/** Runs one "injs.method('a',1)" call on the bridge object the app added to the web view. */
	public void run(String js) throws Exception {
		// &#39; is turned into quotes first; the whole string must be a single object.method(args)
		// call, or the assert fails.
		Matcher m = Pattern.compile("(\\w+)\\.(\\w+)\\((.*)\\)").matcher(js.replace("&#39;", "'"));
		assertTrue(js, m.matches());
		Object bridge = ((ShadowPostingWebView) Shadow.extract(webView)).getJavascriptInterface(m.group(1));
		assertNotNull("no bridge " + m.group(1), bridge);
		List<String> args = new ArrayList<>();
		// Arguments are single-quoted strings with backslash escapes or bare numbers: 'a\'b',1
		// gives a'b and 1.
		Matcher a = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'|([-\\d.]+)").matcher(m.group(3));
		while (a.find()) {
			args.add(a.group(1) != null ? a.group(1).replace("\\'", "'") : a.group(2));
		}
		for (Method method : bridge.getClass().getMethods()) {
			// Overloads are told apart by argument count only, and only methods annotated
			// @JavascriptInterface qualify, like the ones a real web view exposes.
			if (method.getName().equals(m.group(2)) && method.getParameterCount() == args.size()
					&& method.isAnnotationPresent(JavascriptInterface.class)) {
				Object[] values = new Object[args.size()];
				for (int i = 0; i < values.length; i++) {
					// long and int parameters are parsed from the text; every other parameter gets
					// the string as it is.
					Class<?> t = method.getParameterTypes()[i];
					values[i] = t == long.class ? Long.parseLong(args.get(i))
							: t == int.class ? Integer.parseInt(args.get(i)) : args.get(i);
				}
				method.setAccessible(true);
				Throwable[] thrown = new Throwable[1];
				Thread bridgeThread = new Thread(() -> {
					try {
						android.os.Looper.prepare(); // the JavaBridge thread has a looper: what the call posts there runs
						method.invoke(bridge, values);
						// idle runs what the call posted to this thread's looper before the thread
						// ends.
						shadowOf(android.os.Looper.myLooper()).idle();
					} catch (java.lang.reflect.InvocationTargetException e) {
						// The wrapper is unwrapped so the bridge method's own exception is
						// reported.
						thrown[0] = e.getCause();
					} catch (Exception e) {
						thrown[0] = e;
					}
				}, "JavaBridge");
				bridgeThread.start();
				// join makes run synchronous: when it returns, the bridge call and what it posted
				// have run.
				bridgeThread.join();
				if (thrown[0] != null) {
					// An exception on the bridge thread would not fail the test by itself, so it
					// is rethrown here on the test thread.
					throw new AssertionError("JavaBridge: " + thrown[0], thrown[0]);
				}
				return;
			}
		}
		// Reached when no method matches the name, the argument count and the annotation.
		throw new AssertionError("the bridge has no " + m.group(2) + " with " + args.size() + " arguments");
	}
}
