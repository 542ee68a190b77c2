/*
 * Runs chats over the IM relay with the app signed in as 13800000001; start waits until the chat
 * service is connected. Each test creates a Peer for a second account. The peer checks what the
 * app sends and sends what the app should show. stop closes the peer before the driver, and skips
 * it when a test failed before creating one. sendWithFace is the shared way of sending. It puts
 * the first face from the panel in front of the text, and the peer sees that face as a bracketed
 * token.
 */
package com.ralsarex.mobile72.js.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.ralsarex.mobile72.js.AppDriver;
import com.ralsarex.mobile72.js.activity.DiscussMyActivity;
import com.ralsarex.mobile72.js.activity.im.NewChatActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.sz.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Chat over the IM relay: the app signed in as the teacher 王丽, a second ChatService as the other side. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest {
	private AppDriver driver;
	/**
	 * Stays null until a test creates it.
	 */
	private Peer peer;

	@Before
	public void start() throws Exception {
		driver = new AppDriver();
		driver.signIn("13800000001");
		driver.until(() -> BaseApplication.getInstance().chatServiceReady(), 5000, "IM connected");
	}

	@After
	public void stop() throws Exception {
		if (peer != null) {
			peer.close();
		}
		driver.stop();
	}

	/** Types a face from the face panel and then text into the chat input, and sends it. */
	private void sendWithFace(String text) {
		driver.click(R.id.choose_face);
		GridView panel = (GridView) driver.view(R.id.face_panel);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// The item view is built from the adapter, so the click works without the panel being laid
		// out; it inserts the face at the cursor before the text is appended.
		panel.performItemClick(panel.getAdapter().getView(0, null, panel), 0, 0); // [微笑]
		((EditText) driver.view(R.id.edit_input)).append(text);
		driver.click(R.id.btnSend);
	}

	@Test
	public void oneToOneChatReachesTheFriendAndTheReplyShowsInTheMessageList() throws Exception {
		peer = new Peer(driver, "13800000002", 3); // 李强, parent
		driver.click(R.id.tvTabContacts);
		driver.run(300);
		driver.until(() -> Social.contactRow(driver, R.id.lvFriends, "李强") >= 0, 5000, "friend listed");
		driver.tapItem(R.id.lvFriends, Social.contactRow(driver, R.id.lvFriends, "李强"));
		driver.waitFor(NewChatActivity.class, 3000);
		sendWithFace("你好");
		// The peer must have received the face token and the text; this one-to-one case returns 0,
		// while the group and class tests expect 1.
		assertEquals(0, peer.received(1001, "[微笑]你好"));
		driver.run(200);
		TextView sent = (TextView) driver.row(R.id.list, 0).findViewById(R.id.tvOutBody);
		// The same message shows in the app's own bubble as one ImageSpan, so the face is drawn as
		// an image locally while it travels as text.
		assertEquals(1, ((Spanned) sent.getText()).getSpans(0, sent.length(), ImageSpan.class).length);
		driver.screenshot("social-chat");

		driver.back();
		// The reply arrives after the chat screen is closed, so it appears as an unread
		// conversation on the chat tab.
		peer.send(0, "1001001", 0, "王丽", "好的[大笑]");
		driver.click(R.id.tvTabChat);
		driver.run(300);
		// beside the class conversations the app starts at sign-in (Login.createClassMessage)
		driver.until(() -> Social.chatRow(driver, "李强") >= 0 && "1".equals(unread()), 5000,
				"conversation with one unread");
		View row = driver.row(R.id.lvChat, Social.chatRow(driver, "李强"));
		assertEquals("李强", ((TextView) row.findViewById(R.id.buddy_name)).getText().toString());
		assertEquals("好的[大笑]", ((TextView) row.findViewById(R.id.msg_text)).getText().toString());
		driver.run(300);
		driver.screenshot("social-chat-list");

		// Opening the conversation and coming back clears its unread count.
		Social.touch(row);
		driver.waitFor(NewChatActivity.class, 3000);
		assertEquals("李强", driver.text(R.id.tvTitle));
		driver.back();
		assertEquals("0", unread());
	}

	/** The unread count shown on 李强's conversation. */
	private String unread() {
		View row = driver.row(R.id.lvChat, Social.chatRow(driver, "李强"));
		TextView count = (TextView) row.findViewById(R.id.unread_count);
		// A hidden badge counts as no unread messages.
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "0";
	}

	@Test
	public void discussionGroupChatReachesTheOtherMembers() throws Exception {
		peer = new Peer(driver, "13800000002", 3); // 李强 is in 一年级(1)班家委会 as a parent
		driver.click(R.id.tvTabContacts);
		driver.run(300);
		driver.click(R.id.rlDiscussMy);
		driver.waitFor(DiscussMyActivity.class, 3000);
		driver.until(() -> driver.list(R.id.list).getCount() == 1, 5000, "my group listed");
		driver.tapItem(R.id.list, 0);
		driver.waitFor(NewChatActivity.class, 3000);
		assertEquals("一年级(1)班家委会", driver.text(R.id.tvTitle));
		sendWithFace("明天开家委会");
		assertEquals(1, peer.received(60001, "[微笑]明天开家委会"));
	}

	@Test
	public void classChatFromTheMessageListReachesTheClassTeachers() throws Exception {
		peer = new Peer(driver, "13800000003", 1); // 张敏 teaches 一年级(1)班
		// The peer writes to class 3001 first, which creates the single class conversation the
		// list then shows.
		peer.send(1, "50001", 3001, "一年级(1)班", "今天的作业发了");
		driver.click(R.id.tvTabChat);
		driver.run(300);
		driver.until(() -> driver.list(R.id.lvChat).getCount() == 1, 5000, "class conversation");
		assertEquals("一年级(1)班", ((TextView) driver.row(R.id.lvChat, 0).findViewById(R.id.buddy_name)).getText()
				.toString());
		Social.touch(driver.row(R.id.lvChat, 0));
		driver.waitFor(NewChatActivity.class, 3000);
		assertTrue(driver.text(R.id.tvTitle).contains("一年级(1)班"));
		((EditText) driver.view(R.id.edit_input)).setText("收到");
		driver.click(R.id.btnSend);
		assertEquals(1, peer.received(50001, "收到"));
	}
}
