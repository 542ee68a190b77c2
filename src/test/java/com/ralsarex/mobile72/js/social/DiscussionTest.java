/*
 * Drives the group-chat picker (DiscussCreateActivity) through each way the app opens it: the home
 * menu, the group page's add cell, a group's settings reached from an incoming chat or from org
 * extras, a friend's chat settings, and the share-to-friends mode. Every test signs in the same
 * teacher in start, acts through AppDriver clicks and waits, then checks the stub Store's
 * discussion or what a Peer received. The helpers are used in order: pick ticks rows and confirms,
 * then openedGroup finds the chat that opened and compares its group with the Store.
 */
package com.ralsarex.mobile72.js.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.ralsarex.mobile72.js.AppDriver;
import com.ralsarex.mobile72.js.activity.ChatSetClazzActivity;
import com.ralsarex.mobile72.js.activity.ChatSetFriendActivity;
import com.ralsarex.mobile72.js.activity.DiscussCreateActivity;
import com.ralsarex.mobile72.js.activity.im.NewChatActivity;
import com.ralsarex.mobile72.js.data.ClassRoom;
import com.ralsarex.mobile72.js.datasource.DataHelper;
import com.ralsarex.mobile72.sz.R;
import com.ralsarex.stub.Store;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** DiscussCreateActivity in its four modes, signed in as the teacher 王丽 (friends 李强, 张敏, 刘洋). */
@RunWith(RobolectricTestRunner.class)
public class DiscussionTest {
	/**
	 * A new driver per test: start builds it and signs in, stop tears it down, so no screen or
	 * Store change carries over between tests.
	 */
	private AppDriver driver;
	/**
	 * The backend's Store is read directly, so assertions see the server's state and not only what
	 * the app shows.
	 */
	private Store store;
	/**
	 * The screen signIn returns is the context for the actionStart calls that open screens
	 * directly, skipping the menus.
	 */
	private Activity main;

	@Before
	public void start() throws Exception {
		driver = new AppDriver();
		store = driver.backend.store();
		main = driver.signIn("13800000001");
	}

	@After
	public void stop() throws Exception {
		driver.stop();
	}

	/** Ticks the contact rows with these names, then taps 确定 (and the confirm dialog's ok when asked). */
	private void pick(boolean confirm, String... names) throws Exception {
		// Each name must be a Contact row of R.id.list; the assert stops the test before a missing
		// name would click row -1.
		for (String name : names) {
			int row = Social.contactRow(driver, R.id.list, name);
			assertTrue(name + " listed", row >= 0);
			driver.row(R.id.list, row).performClick();
		}
		// With confirm false, as in the share mode, no dialog follows this tap and tvDialogOk is
		// not clicked.
		driver.click(R.id.set);
		if (confirm) {
			driver.click(R.id.tvDialogOk);
		}
	}

	/** The newest screen of the class opened so far, finished or not. */
	private Activity opened(Class<? extends Activity> cls) {
		// The search runs from newest to oldest so the latest instance wins; get() can yield null,
		// and isInstance(null) is false, so such entries are skipped.
		for (int i = driver.screens.size() - 1; i >= 0; i--) {
			if (cls.isInstance(driver.screens.get(i).get())) {
				return driver.screens.get(i).get();
			}
		}
		// Returning null instead of failing lets callers poll this inside driver.until.
		return null;
	}

	/** The group of the chat that opened, checked to have these members. */
	private Store.Discussion openedGroup(Long... members) throws Exception {
		// The chat's groupId extra links the screen to the stored discussion; an absent extra
		// reads as 0.
		NewChatActivity chat = driver.waitFor(NewChatActivity.class, 5000);
		long groupId = chat.getIntent().getLongExtra("groupId", 0);
		Store.Discussion d = store.discussion(groupId);
		// Sets make member order irrelevant; callers list the creator too, because the Store
		// counts the creator as a member.
		assertEquals(new HashSet<Long>(Arrays.asList(members)), d.members.keySet());
		// The chat title must match the stored name, so a name the screen built differently fails
		// here.
		assertEquals(d.name, driver.text(R.id.tvTitle));
		return d;
	}

	@Test
	public void startGroupChatFromTheHomeMenu() throws Exception {
		driver.click(R.id.ivRightAdd);
		driver.click(R.id.ll_group_chat);
		driver.waitFor(DiscussCreateActivity.class, 3000);
		// A group row being listed is taken as the sign that the list has finished loading before
		// any friend rows are ticked.
		driver.until(() -> Social.contactRow(driver, R.id.list, "一年级(1)班家委会") >= 0, 5000, "groups listed");
		pick(true, "李强", "刘洋");
		Store.Discussion d = openedGroup(1002L, 1006L, 1001L);
		// The name joins the picked names and then the creator's, separated by the enumeration
		// comma: two picks give three names in that order.
		assertEquals("李强、刘洋、王丽", d.name);
		assertEquals(1001, d.creator);
	}

	@Test
	public void reloadsDoNotDuplicateRowsOrChecks() throws Exception {
		// the picker as the group page's add cell opens it, with the members already in the group
		DiscussCreateActivity.actionStart(main, "4001", "1002,1003", 1);
		driver.waitFor(DiscussCreateActivity.class, 3000);
		// Row count and button label are read before the broadcast; unchanged values after it show
		// the reload replaced rows instead of appending them and did not tick members twice.
		int rows = driver.list(R.id.list).getAdapter().getCount();
		String checked = driver.text(R.id.set);
		driver.app.sendBroadcast(new Intent("broadcast_action_chat_set")); // a rename elsewhere
		// The half second lets the receiver's reload finish before the second read.
		driver.run(500);
		assertEquals(rows, driver.list(R.id.list).getAdapter().getCount());
		assertEquals(checked, driver.text(R.id.set));
	}

	@Test
	public void inviteFromTheGroupSettingsOfAGroupNotStoredYet() throws Exception {
		// 李强 writes in the group before this device has listed its groups: the settings work from the chat's ids
		Peer peer = new Peer(driver, "13800000002", 3);
		// A group message (chat_type 1) to task id 60001 carries group id 4001, and the
		// conversation row is built from these ids, not from a stored group.
		peer.send(1, "60001", 4001, "一年级(1)班家委会", "大家好");
		driver.click(R.id.tvTabChat);
		driver.run(300);
		// beside the class conversations the app starts at sign-in (Login.createClassMessage)
		driver.until(() -> Social.chatRow(driver, "一年级(1)班家委会") >= 0, 5000, "group conversation");
		// Social.touch is used because this row handles its own touch events; performClick would
		// not open the chat.
		Social.touch(driver.row(R.id.lvChat, Social.chatRow(driver, "一年级(1)班家委会")));
		driver.waitFor(NewChatActivity.class, 3000);
		driver.click(R.id.set);
		driver.waitFor(ChatSetClazzActivity.class, 3000);
		GridView grid = (GridView) driver.view(R.id.group_members_avatar);
		// Three members plus the add cell make four cells, so position 3, tapped next, is the add
		// cell.
		driver.until(() -> grid.getCount() == 4, 5000, "3 members and the add cell");
		grid.getAdapter().getView(3, null, grid).findViewById(R.id.item_img).performClick();
		driver.waitFor(DiscussCreateActivity.class, 3000);
		// The picker gets the group id from the chat's ids, which proves settings work before the
		// group is stored.
		assertEquals("4001", driver.top().getIntent().getStringExtra("groupId"));
		pick(true, "刘洋");
		// The invitee joins the same group, so the member set grows from three to four.
		openedGroup(1001L, 1002L, 1003L, 1006L);
		peer.close();
	}

	@Test
	public void settingsOpenedWithTheOrgExtrasUseTheirIds() throws Exception {
		// a class row of the group-chat picker (the classes the app stores at sign-in) whose chat is off
		// (美术兴趣班, isProhibitIM 1) opens the class's settings, with the class id as orgId
		driver.until(() -> ClassRoom.getClassroomData(DataHelper.getHelper(driver.app), 3003) != null, 5000,
				"classes stored");
		// Classes must be stored before the picker opens, or the class row tapped below would not
		// be listed.
		driver.click(R.id.ivRightAdd);
		driver.click(R.id.ll_group_chat);
		driver.waitFor(DiscussCreateActivity.class, 3000);
		driver.row(R.id.list, Social.contactRow(driver, R.id.list, "美术兴趣班")).performClick();
		// opened is polled because the settings screen starts after the tap is handled, and it
		// also finds the screen if it has already finished.
		driver.until(() -> opened(ChatSetClazzActivity.class) != null, 3000, "class settings opened");
		assertEquals("3003", opened(ChatSetClazzActivity.class).getIntent().getStringExtra("orgId"));
		driver.run(500); // the class page loads the class's members

		// a group page opened with the org extras only invites into that group from its add cell
		Intent intent = new Intent(main, ChatSetClazzActivity.class);
		// The page gets only these four org extras and no groupId, so orgId must act as the group
		// id.
		intent.putExtra("isDiscuss", 1);
		intent.putExtra("orgType", "1");
		intent.putExtra("orgId", "4001");
		intent.putExtra("orgName", "一年级(1)班家委会");
		driver.open(intent);
		GridView grid = (GridView) driver.view(R.id.group_members_avatar);
		driver.until(() -> grid.getCount() == 4, 5000, "3 members and the add cell");
		grid.getAdapter().getView(3, null, grid).findViewById(R.id.item_img).performClick();
		// The add cell passes orgId on to the picker as its groupId.
		assertEquals("4001", driver.waitFor(DiscussCreateActivity.class, 3000).getIntent().getStringExtra("groupId"));
	}

	@Test
	public void makeAGroupFromAFriendsChatSettings() throws Exception {
		driver.click(R.id.tvTabContacts);
		driver.run(300);
		driver.tapItem(R.id.lvFriends, Social.contactRow(driver, R.id.lvFriends, "李强"));
		driver.waitFor(NewChatActivity.class, 3000);
		driver.click(R.id.set);
		driver.waitFor(ChatSetFriendActivity.class, 3000);
		// The friend from this chat does not need to be picked: the group below includes that
		// friend as well as the one picked.
		driver.click(R.id.tv_add_round);
		driver.waitFor(DiscussCreateActivity.class, 3000);
		pick(true, "刘洋");
		// Members are the friend from the chat, the picked friend and the signed-in creator.
		openedGroup(1002L, 1006L, 1001L);
	}

	@Test
	public void shareALinkToFriends() throws Exception {
		// The peer signs in before the share so its service is connected when the message arrives.
		Peer peer = new Peer(driver, "13800000002", 3);
		// as Common's share dialog does for "我的好友"
		DiscussCreateActivity.actionStart_myfriend(main, "http://service.example/files/notice.png", 3);
		driver.waitFor(DiscussCreateActivity.class, 3000);
		// The share mode sends as soon as R.id.set is tapped, so no confirm dialog is expected.
		pick(false, "李强");
		driver.until(() -> "分享成功!".equals(ShadowToast.getTextOfLatestToast()), 5000, "shared");
		// 1001 is the sender's user id, the buddy id under which the peer's copy of the message is
		// stored.
		peer.received(1001, "http://service.example/files/notice.png");
		peer.close();
	}
}
