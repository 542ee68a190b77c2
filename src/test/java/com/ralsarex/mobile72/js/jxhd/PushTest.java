/*
 * Signs in as the parent account 13800000002 and waits for the IM connection. It then acts as the
 * teacher by calling the stub backend's sendMessage handler directly with a signed form built the
 * way the app builds its own requests. The push is then followed through the local database, the
 * message centre list, the posted notification and the web page the notification opens. The order
 * matters: the IM connection must be ready before the send, and the notification is read only
 * after the message centre has listed the push.
 */
package com.ralsarex.mobile72.js.jxhd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ralsarex.mobile72.js.AppDriver;
import com.ralsarex.mobile72.js.activity.MessageCenterActivity;
import com.ralsarex.mobile72.js.activity.PushMsgWebViewActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.datasource.DataHelper;
import com.ralsarex.mobile72.js.web.H5;
import com.ralsarex.mobile72.js.web.ShadowPostingWebView;
import com.ralsarex.mobile72.sz.R;
import com.ralsarex.stub.Api;
import com.ralsarex.stub.Envelope;
import com.ralsarex.stub.JxhdEndpoints;
import com.ralsarex.stub.Store;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A push over the IM connection: stored in the message centre, notified, its notification opens the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPostingWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest {
	/**
	 * Created inside the test rather than in a setup method; stop still tears it down after the
	 * test.
	 */
	private AppDriver driver;

	@After
	public void stop() throws Exception {
		driver.stop();
	}

	/** The parent 李强 is signed in; the teacher 王丽 sends a notice to his child's class through the server. */
	@Test
	public void noticeIsPushedToTheClassParent() throws Exception {
		driver = new AppDriver();
		driver.launch();
		driver.signIn("13800000002");
		// Waiting for the chat service before sending makes sure a connection exists to carry the
		// push.
		driver.until(BaseApplication.getInstance()::chatServiceReady, 5000, "IM connected");
		driver.run(500);

		Store store = driver.backend.store();
		// This Api works on the same store the running backend serves, and answer runs the
		// registered handler without going over HTTP.
		Api api = new Api(store);
		JxhdEndpoints.register(api);
		// The class notice payload for class 3001, with an empty timing field; the field names are
		// the ones the sendMessage handler reads.
		JSONObject secret = new JSONObject().put("smsMessageType", "2").put("orgIds", "3001")
				.put("orgNames", "一年级(1)班").put("orgTypes", "0").put("messageContent", "下周二秋游，请带午餐和雨衣。")
				.put("timing", "");
		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("commandtype", "sendMessage");
		// A teacher session for user 1001 is opened in the store and encoded with ",0,0" after it,
		// so the request counts as sent by that teacher.
		form.put("extend", Envelope.encode(store.openSession(store.user(1001), Store.TEACHER) + ",0,0"));
		form.put("secretStr", Envelope.encode(secret.toString()));
		// The signature covers the entries put so far, so it must come after extend and secretStr.
		// The LinkedHashMap keeps insertion order, so sig is the last field of the body.
		form.put("sig", Envelope.sign(form));
		StringBuilder body = new StringBuilder();
		// Each value is URL-encoded as UTF-8, and the fields are joined with '&' after the first
		// one.
		for (Map.Entry<String, String> e : form.entrySet()) {
			body.append(body.length() > 0 ? "&" : "").append(e.getKey()).append('=')
					.append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
		}
		// ret 0 is the server's acceptance; without it no push is sent.
		assertEquals(0, api.answer("sendMessage", body.toString()).optInt("ret"));
		driver.until(() -> {
			try {
				// countOf can throw while the database is still being set up; that counts as not
				// stored yet, and the wait goes on polling.
				return DataHelper.getHelper(driver.app).getPushMessageDao().countOf() == 1;
			} catch (Exception e) {
				return false;
			}
		}, 5000, "push stored");

		driver.click(R.id.layout_push_message);
		driver.waitFor(MessageCenterActivity.class, 3000);
		driver.until(() -> driver.list(R.id.list).getCount() == 1, 3000, "message centre lists the push");
		assertEquals("您有一条新的班级通知", ((android.widget.TextView) driver.row(R.id.list, 0)
				.findViewById(R.id.item_message_center_tv_title)).getText().toString());
		driver.screenshot("push_message_centre");

		// Exactly one notification is posted, and it carries the same title text as the message
		// centre row.
		NotificationManager nm = (NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("您有一条新的班级通知", shadowOf(posted.get(0)).getContentText());
		// The saved intent inside the notification's pending intent is opened directly, as a tap
		// on the notification would open it.
		Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertEquals(PushMsgWebViewActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(PushMsgWebViewActivity.StartForWhat.forClassSMS, tap.getIntExtra("forWhat", 0));
		H5 page = H5.load(driver.open(tap));
		assertEquals("下周二秋游，请带午餐和雨衣。", page.text("content"));
		driver.back(); // read from its notification, the push shows read in the message centre
		// The number badge turning GONE is how the message centre marks the push as read.
		driver.until(() -> driver.row(R.id.list, 0).findViewById(R.id.item_message_center_tv_number)
				.getVisibility() == android.view.View.GONE, 3000, "push read");
	}
}
