/*
 * Opens the web screens through their intents and helper calls, and checks what each shows, sends
 * or returns. The cases are the activity wall with a photo upload, the filter page handing its
 * choice back, a subscription page with its unread flag and its comment limit, and ad and
 * public-account links sent to their browser activities. Each test builds its own AppDriver and
 * signs in itself, because the tests use different accounts.
 */
package com.ralsarex.mobile72.js.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.ralsarex.mobile72.js.AppDriver;
import com.ralsarex.mobile72.js.Common;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.activity.CommonWebViewActivity;
import com.ralsarex.mobile72.js.activity.MainActivity;
import com.ralsarex.mobile72.js.activity.NewWebViewActivity;
import com.ralsarex.mobile72.js.activity.PushMsgWebViewActivity;
import com.ralsarex.mobile72.js.activity.SendToPhotoWallActivity;
import com.ralsarex.mobile72.js.activity.WebViewADbyWallActivity;
import com.ralsarex.mobile72.js.activity.WebViewActivity;
import com.ralsarex.mobile72.js.activity.WebViewAdActivity;
import com.ralsarex.mobile72.js.javascript.JxhdJavaScript;
import com.ralsarex.mobile72.js.utils.AdActionUtils;
import com.ralsarex.mobile72.sz.R;
import com.ralsarex.stub.WebEndpoints;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The web screens: activity page and photo wall, filter picker, push pages, and ad links. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPostingWebView.class)
public class WebScreensTest {
	/**
	 * Activity 7001, the same id the first test passes as its "id" extra.
	 */
	private static final String WALL = WebEndpoints.H5 + "/activityZp/index/7001";
	private AppDriver driver;

	@Before
	public void start() throws Exception {
		driver = new AppDriver();
	}

	@After
	public void stop() throws Exception {
		driver.stop();
	}

	@Test
	public void parentPutsPhotoOnActivityWall() throws Exception {
		MainActivity main = driver.signIn("13800000002");
		// as the message centre opens an activity push: no url, the activity's id
		Intent intent = NewWebViewActivity.getIntent(main, "精彩活动", "", true, Common.h5_Des3(), new JxhdJavaScript(), "");
		intent.putExtra("forWhat", 10002);
		intent.putExtra("id", "7001");
		NewWebViewActivity web = (NewWebViewActivity) driver.open(intent);
		driver.run(1500);
		H5 page = H5.load(web);
		// This title check is what shows the screen found the page from the id alone.
		assertEquals("照片墙", page.text("title"));

		page.tap("wall");
		driver.run(100);
		// No gallery runs under Robolectric. The test therefore writes a 40×30 JPEG itself and
		// delivers it as the result for request code 3.
		driver.click(R.id.btnAlbum);
		File photo = new File(main.getCacheDir(), "wall.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		H5.result(web, 3, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		SendToPhotoWallActivity wall = driver.waitFor(SendToPhotoWallActivity.class, 3000);
		driver.type(R.id.edContent, "小明的画");
		driver.click(R.id.set);
		driver.run(2000);
		assertTrue(wall.isFinishing());
		// The backend's first stored wall photo must carry the student 2001 and the typed caption.
		JSONObject sent = driver.backend.store().wallPhotos.get(0);
		assertEquals("2001", sent.getString("studentId"));
		assertEquals("小明的画", sent.getString("content"));

		// Handing the wall's result back under request code 1009 must put the new caption into the
		// page.
		H5.returnResult(web, 1009, wall);
		assertTrue(H5.load(web).html.contains("小明的画"));
	}

	@Test
	public void filterPickerReturnsItsChoiceToThePage() throws Exception {
		MainActivity main = driver.signIn("13800000001");
		driver.click(R.id.tvRecommendMore);
		NewWebViewActivity web = driver.waitFor(NewWebViewActivity.class, 3000);
		H5.load(web);
		driver.run(100);
		TextView filter = web.findViewById(R.id.tvSet);
		assertEquals(View.VISIBLE, filter.getVisibility());
		filter.performClick();
		CommonWebViewActivity picker = driver.waitFor(CommonWebViewActivity.class, 3000);
		H5 filterPage = H5.load(picker);
		driver.run(100);
		assertEquals("筛选", ((TextView) picker.findViewById(R.id.tvTitle)).getText().toString());
		filterPage.tap("pick");
		// Picking finishes the picker. Its result, delivered to web under request code 100, must
		// become a javascript: URL that calls searchResList with the picked values joined by
		// commas.
		assertTrue(picker.isFinishing());
		H5.returnResult(web, 100, picker);
		WebView webView = web.findViewById(R.id.webView);
		assertEquals("javascript:searchResList('小学,人教版,1,1,上学期')", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void pushSubscriptionPageOpensSignedWithItsBridge() throws Exception {
		MainActivity main = driver.signIn("13800000002");
		// Marks the subscription unread in the Sub_1002 preferences beforehand, so that opening
		// the page can be seen clearing it. The check reads with a default of true, so it passes
		// only if false was stored.
		main.getSharedPreferences("Sub_1002", Context.MODE_PRIVATE).edit().putBoolean("unreadSub_5001", true).commit();
		Intent intent = PushMsgWebViewActivity.getIntent(main, "订阅号", "5001", Consts.PUBLIC_NUMBER_DETAILE_URL + "/5001",
				Common.h5_Des3_2(), true, new JxhdJavaScript());
		intent.putExtra(PushMsgWebViewActivity.KEY_START_FOR_WHAT, PushMsgWebViewActivity.StartForWhat.forSubscription);
		Activity push = driver.open(intent);
		assertFalse(main.getSharedPreferences("Sub_1002", Context.MODE_PRIVATE).getBoolean("unreadSub_5001", true));
		H5 page = H5.load(push);
		assertEquals("李强", page.text("user"));
		// a 256th character typed at the end of a comment is cut, and the cursor stays at the end
		page.tap("comment");
		EditText comment = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edInput);
		// After 255 characters with the cursor at the end, appending one more must leave 255
		// characters and the cursor at 255.
		comment.setText("评".repeat(255));
		comment.setSelection(255);
		comment.getText().append("评");
		assertEquals(255, comment.length());
		assertEquals(255, comment.getSelectionStart());
		page.tap("close");
		// Closing must have sent at least one broadcast with the action broadcast_action_h5.
		assertNotNull(shadowOf(driver.app).getBroadcastIntents().stream()
				.filter(i -> "broadcast_action_h5".equals(i.getAction())).findFirst().orElse(null));
	}

	@Test
	public void adAndPublicAccountLinksOpenTheirBrowsers() throws Exception {
		MainActivity main = driver.signIn("13800000001");
		// The third argument picks the route. 1 opens the wall activity. 2 opens the same activity
		// with a share button in tvSet. 3, with "0", opens a plain WebViewActivity.
		AdActionUtils.openPhotoWall2(main, WALL, "1", 1, 7001, "照片墙", null);
		WebViewADbyWallActivity wall = driver.waitFor(WebViewADbyWallActivity.class, 3000);
		H5 page = H5.load(wall);
		assertEquals("照片墙", page.text("title"));
		wall.finish();

		AdActionUtils.openPhotoWall2(main, WALL, "1", 2, 7001, "活动", null);
		driver.run(200);
		WebViewADbyWallActivity shared = driver.waitFor(WebViewADbyWallActivity.class, 3000);
		assertEquals("分享", ((TextView) shared.findViewById(R.id.tvSet)).getText().toString());
		shared.finish();

		AdActionUtils.openPhotoWall2(main, WebEndpoints.H5 + "/ad/1", "0", 3, 0, "广告", null);
		WebViewActivity browser = driver.waitFor(WebViewActivity.class, 3000);
		// The exact class is compared, so a subclass of WebViewActivity would fail here.
		assertEquals(WebViewActivity.class, browser.getClass());
		assertEquals("页面", H5.load(browser).text("title"));
		browser.finish();
		AdActionUtils.openPublicNumberH5(main, Consts.PUBLIC_NUMBER_DETAILE_URL + "/5001", 0, "公众号", "5001");
		assertEquals("订阅", H5.load(driver.waitFor(WebViewAdActivity.class, 3000)).text("title"));
	}
}
