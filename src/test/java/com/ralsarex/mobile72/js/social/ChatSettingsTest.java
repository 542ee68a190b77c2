/*
 * Checks the chat settings screens of a discussion group and of a friend against the stub store.
 * Each test gets a fresh driver and its store in start and seeds the store before signing in. It
 * then drives the settings screen and polls the store with until until the app's request has
 * landed. openGroupSettings is the shared route into the group settings. It expects exactly one
 * group for the signed-in account.
 */
package com.ralsarex.mobile72.js.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import com.ralsarex.mobile72.js.AppDriver;
import com.ralsarex.mobile72.js.activity.ChatSetClazzActivity;
import com.ralsarex.mobile72.js.activity.ChatSetFriendActivity;
import com.ralsarex.mobile72.js.activity.DiscussMyActivity;
import com.ralsarex.mobile72.js.activity.im.NewChatActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.Contact;
import com.ralsarex.mobile72.js.data.DiscussionData;
import com.ralsarex.mobile72.js.datasource.DataHelper;
import com.ralsarex.mobile72.sz.R;
import com.ralsarex.stub.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Chat settings of a discussion group (ChatSetClazzActivity) and of a friend (ChatSetFriendActivity). */
@RunWith(RobolectricTestRunner.class)
public class ChatSettingsTest {
	private AppDriver driver;
	/**
	 * The same store the backend serves, so changes made here reach the app and the assertions
	 * read what the app sent.
	 */
	private Store store;

	@Before
	public void start() throws Exception {
		driver = new AppDriver();
		store = driver.backend.store();
	}

	@After
	public void stop() throws Exception {
		driver.stop();
	}

	/** From the contacts tab, 我的讨论组, the group's chat, its settings. */
	private ChatSetClazzActivity openGroupSettings() throws Exception {
		driver.click(R.id.tvTabContacts);
		driver.run(300);
		driver.click(R.id.rlDiscussMy);
		driver.waitFor(DiscussMyActivity.class, 3000);
		driver.until(() -> driver.list(R.id.list).getCount() == 1, 5000, "my group listed");
		driver.tapItem(R.id.list, 0);
		driver.waitFor(NewChatActivity.class, 3000);
		driver.click(R.id.set);
		ChatSetClazzActivity settings = driver.waitFor(ChatSetClazzActivity.class, 3000);
		driver.until(() -> ((GridView) driver.view(R.id.group_members_avatar)).getCount() == 4, 5000,
				"3 members and the add cell");
		return settings;
	}

	@Test
	public void creatorSetsDoNotDisturbRenamesAndDissolvesTheGroup() throws Exception {
		Store.User me = store.userByPhone("13800000001");
		// These tests call setUnDisturb with 1 for the group 4001 and with 2 for the friend 1002;
		// the last argument 1 turns the setting on.
		store.setUnDisturb(me, 1, 4001, 1); // set on another device
		driver.signIn("13800000001"); // 王丽 created 一年级(1)班家委会
		// Sign-in must first copy the server's setting into the local DiscussionData row for 4001;
		// the row is null-checked before its UnDisturb field is read.
		driver.until(() -> DiscussionData.getDiscussionData(DataHelper.getHelper(driver.app), "4001") != null
				&& "1".equals(DiscussionData.getDiscussionData(DataHelper.getHelper(driver.app), "4001").UnDisturb),
				5000, "the group list keeps do not disturb on");
		ChatSetClazzActivity settings = openGroupSettings();
		assertEquals("一年级(1)班家委会", driver.text(R.id.tv_classname));

		// The setting starts on, so this tap turns it off, and the store then reads 0.
		driver.click(R.id.tv_notice);
		driver.until(() -> store.unDisturb(me, 1, 4001) == 0, 5000, "do not disturb off");

		driver.click(R.id.layout_set_groupname);
		driver.type(R.id.etDialogInput, "家委会");
		driver.click(R.id.tvDialogOk);
		driver.until(() -> "家委会".equals(store.discussion(4001).name), 5000, "group renamed");
		// The extra run lets the screen show the new name after the store already has it.
		driver.run(300);
		assertEquals("家委会", driver.text(R.id.tv_setgroupname));

		// The creator is offered dissolving, which deletes discussion 4001 from the store, while a
		// member is only offered leaving.
		assertEquals("解散讨论组", driver.text(R.id.tv_exitGroup));
		driver.click(R.id.tv_exitGroup);
		driver.click(R.id.tvDialogOk);
		driver.until(settings::isFinishing, 5000, "settings closed");
		assertNull(store.discussion(4001));
	}

	@Test
	public void memberLeavesTheGroupInsteadOfDissolvingIt() throws Exception {
		driver.signIn("13800000002"); // 李强 is a member
		ChatSetClazzActivity settings = openGroupSettings();
		assertEquals("退出讨论组", driver.text(R.id.tv_exitGroup));
		driver.click(R.id.tv_exitGroup);
		driver.click(R.id.tvDialogOk);
		driver.until(settings::isFinishing, 5000, "settings closed");
		// Leaving keeps the group and removes only member 1002 from it.
		assertFalse(store.discussion(4001).members.containsKey(1002L));
	}

	@Test
	public void friendSettingsSetDoNotDisturbAndDeleteTheFriend() throws Exception {
		Store.User me = store.userByPhone("13800000001");
		Store.User friend = store.userByPhone("13800000002");
		store.setUnDisturb(me, 2, 1002, 1); // set on another device: the settings show it on
		driver.signIn("13800000001");
		driver.click(R.id.tvTabContacts);
		driver.run(300);
		driver.until(() -> Social.contactRow(driver, R.id.lvFriends, "李强") >= 0, 5000, "friend listed");
		driver.tapItem(R.id.lvFriends, Social.contactRow(driver, R.id.lvFriends, "李强"));
		driver.waitFor(NewChatActivity.class, 3000);
		driver.click(R.id.set);
		ChatSetFriendActivity settings = driver.waitFor(ChatSetFriendActivity.class, 3000);

		driver.click(R.id.tv_notice);
		driver.until(() -> store.unDisturb(me, 2, 1002) == 0, 5000, "do not disturb off");

		driver.click(R.id.tv_delfriend);
		driver.click(R.id.tvDialogOk);
		driver.until(settings::isFinishing, 5000, "settings closed");
		assertFalse(store.areFriends(me, friend));
		// The friend's local contact row, id 1002 with type 1, is removed as well as the
		// server-side friendship.
		assertNull(Contact.getContactData(DataHelper.getHelper(BaseApplication.getInstance()), 1002, 1));
		// Other friends remain in the store, so only this one friendship was deleted.
		assertTrue(store.friendsOf(me).size() > 0);
	}
}
