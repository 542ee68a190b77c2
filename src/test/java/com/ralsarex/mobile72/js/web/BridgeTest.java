/*
 * Checks the bridge calls that H5 pages make: a friend's profile page dialing, texting and opening
 * a chat, and a notice detail page opening its picture and video and sharing. The last test also
 * checks the error page for a notice the user may not see. Pages are opened with parameters
 * encrypted by Common.h5_Des3, and H5 runs their buttons; started then takes the next intent
 * Robolectric recorded.
 */
package com.ralsarex.mobile72.js.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.ralsarex.mobile72.js.AppDriver;
import com.ralsarex.mobile72.js.Common;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.activity.MainActivity;
import com.ralsarex.mobile72.js.activity.NewWebViewActivity;
import com.ralsarex.mobile72.js.activity.PictureReviewActivity;
import com.ralsarex.mobile72.js.activity.VideoPlayActivity;
import com.ralsarex.mobile72.js.activity.im.NewChatActivity;
import com.ralsarex.mobile72.js.javascript.JxhdJavaScript;
import com.ralsarex.mobile72.sz.R;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The pages' calls into the bridge (injs) on pages opened as their callers open them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPostingWebView.class)
public class BridgeTest {
	private AppDriver driver;
	private MainActivity main;

	@Before
	public void start() throws Exception {
		driver = new AppDriver();
		main = driver.signIn("13800000001");
	}

	@After
	public void stop() throws Exception {
		driver.stop();
	}

	private H5 open(String title, String url, HashMap<String, String> params) throws Exception {
		// A JxhdJavaScript instance is passed as the page's bridge object, the one whose methods
		// the page's injs calls reach through H5.run.
		NewWebViewActivity.actionStart(main, title, url, true, Common.h5_Des3(params), new JxhdJavaScript(), "");
		return H5.load(driver.waitFor(NewWebViewActivity.class, 3000));
	}

	private Intent started() {
		// getNextStartedActivity consumes the recorded intent, so each tap is followed by one
		// started call, in order.
		Intent intent = shadowOf(driver.app).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		return intent;
	}

	@Test
	public void friendProfileChatsCallsAndTexts() throws Exception {
		// as the chat settings' member grid opens a member's profile
		HashMap<String, String> params = new HashMap<>();
		params.put("userid", "1002");
		H5 page = open("个人资料", Consts.H5_PersonInformationUrlAddress, params);
		assertEquals("李强", page.text("name"));

		page.tap("call");
		Intent call = started();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		// The dial URI carries the friend's phone number from the Store.
		assertEquals("tel:13800000002", call.getDataString());
		page.tap("sms");
		Intent sms = started();
		assertEquals("smsto:13800000002", sms.getDataString());
		assertEquals("李强，您好", sms.getStringExtra("sms_body"));
		page.tap("chat");
		// The chat button opens the chat screen itself, so the test waits for it instead of
		// reading an intent.
		driver.waitFor(NewChatActivity.class, 3000);
	}

	@Test
	public void detailPageShowsItsMessageAndOpensPictureVideoAndShare() throws Exception {
		H5 page = H5.notice(driver, main, 8002);
		assertEquals("周五下午三点开家长会，请准时参加。", page.text("content"));
		page.tap("picture");
		Intent picture = started();
		assertEquals(PictureReviewActivity.class.getName(), picture.getComponent().getClassName());
		assertTrue(picture.getStringExtra("url").contains("pic_2.png"));
		page.tap("video");
		Intent video = started();
		assertEquals(VideoPlayActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("周五下午三点开家长会，请准时参加。", video.getStringExtra("title"));
		// The default true makes this fail when the extra is missing, so the extra must be present
		// and false.
		assertFalse(video.getBooleanExtra("isPortrait", true));

		page.tap("share");
		// The pause lets the short-URL request finish and the share dialog appear.
		driver.run(1500);
		Dialog share = ShadowDialog.getLatestDialog();
		assertTrue(share != null && share.isShowing());
		// The Store's first short URL being the detail page address shows the shared link points
		// to this page.
		assertEquals(Consts.H5_JxhdDetailUrlAddress, driver.backend.store().shortUrls.get(0));
		share.dismiss();
		// The page is finished so that the waitFor in the next notice call finds the new page, not
		// this one.
		driver.top().finish();
		// another teacher's notice to another class is not hers to read
		assertEquals("消息不存在或您无权查看", H5.notice(driver, main, 8005).text("error"));
	}
}
