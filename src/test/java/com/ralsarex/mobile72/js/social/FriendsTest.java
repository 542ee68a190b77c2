/*
 * Exercises the friend flows against the stub backend: finding a user by phone and sending a
 * request, accepting a request from the contacts tab, and searching stored friends and groups on
 * the device. Unlike DiscussionTest, start does not sign in: each test signs in itself, so one can
 * seed a request in the Store first. Assertions compare what the lists show with the Store's
 * records.
 */
package com.ralsarex.mobile72.js.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.ralsarex.mobile72.js.AppDriver;
import com.ralsarex.mobile72.js.activity.AddFriendsActivity;
import com.ralsarex.mobile72.js.activity.DiscussMyActivity;
import com.ralsarex.mobile72.js.activity.LocalSearchResultActivity;
import com.ralsarex.mobile72.js.activity.NewFriendsActivity;
import com.ralsarex.mobile72.sz.R;
import com.ralsarex.stub.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Friends: find and add, answer requests, and the local contact search. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
	private AppDriver driver;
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

	private String control() {
		// Reads the action label of the first result row, which goes from the add label to the
		// waiting label once the request is sent.
		return ((TextView) driver.row(R.id.list, 0).findViewById(R.id.tvControl)).getText().toString();
	}

	@Test
	public void findAUserByPhoneAndAskToBeFriends() throws Exception {
		driver.signIn("13800000001"); // 王丽
		driver.click(R.id.ivRightAdd);
		driver.click(R.id.ll_add_friend);
		driver.waitFor(AddFriendsActivity.class, 3000);
		driver.type(R.id.search_input, "13800000004"); // 陈静
		driver.click(R.id.search_btn);
		// The count is polled because the search answer arrives after the click returns.
		driver.until(() -> driver.list(R.id.list).getAdapter().getCount() == 1, 5000, "user found");
		assertEquals("添加", control());
		driver.row(R.id.list, 0).findViewById(R.id.tvControl).performClick();
		driver.until(() -> "等待验证".equals(control()), 5000, "request sent");
		Store.User me = store.userByPhone("13800000001");
		Store.User chen = store.userByPhone("13800000004");
		Store.FriendRequest sent = store.friendRequest(me, chen);
		// After the label changes, the Store holds the request with sts 2; the same object is
		// compared again below.
		assertEquals(2, sent.sts);
		// the shown label, tapped again once it reads 等待验证, sends no second request
		driver.list(R.id.list).getChildAt(0).findViewById(R.id.tvControl).performClick();
		driver.run(1000);
		// Identity, not equality: the stored request must still be the very object recorded before
		// the second tap.
		assertSame("a second friend request was sent", sent, store.friendRequest(me, chen));
	}

	@Test
	public void answerFriendRequestsFromTheContactsTab() throws Exception {
		Store.User me = store.userByPhone("13800000004"); // 陈静
		Store.User teacher = store.userByPhone("13800000001");
		// The request is seeded before sign-in, so the new-friends list has it on its first load.
		store.addFriendRequest(teacher, me, "");
		driver.signIn("13800000004");
		driver.click(R.id.tvTabContacts);
		driver.run(300);
		driver.click(R.id.rlNewFriends);
		driver.waitFor(NewFriendsActivity.class, 3000);
		driver.until(() -> driver.list(R.id.list).getAdapter().getCount() == 1, 5000, "the request");
		driver.row(R.id.list, 0).findViewById(R.id.tvAccept).performClick();
		// Accepting asks for confirmation, so the dialog's ok must be tapped before anything is
		// sent.
		driver.click(R.id.tvDialogOk);
		// the row goes when the app has the server's answer (the server's state changes a moment before)
		driver.until(() -> driver.list(R.id.list).getAdapter().getCount() == 0, 5000, "request accepted");
		assertTrue(store.areFriends(me, teacher));
		// With the only request gone, the empty-state view shows.
		assertEquals(View.VISIBLE, driver.view(R.id.llNoneData).getVisibility());
		driver.back();
		// Back on the contacts tab, the accepted teacher is listed among the friends.
		assertTrue(Social.contactRow(driver, R.id.lvFriends, "王丽") >= 0);
	}

	private String searchOne(String keyword) throws Exception {
		driver.waitFor(LocalSearchResultActivity.class, 3000);
		driver.type(R.id.search_input, keyword);
		driver.click(R.id.search_btn);
		// Exactly one hit is required, so each keyword (part of a name, or a phone number) must
		// narrow the results to one person.
		assertEquals(1, driver.list(R.id.base_pull_list).getAdapter().getCount());
		return ((TextView) driver.row(R.id.base_pull_list, 0).findViewById(R.id.user_name)).getText().toString();
	}

	@Test
	public void searchTheStoredFriendsFromTheContactsTabAndMyGroups() throws Exception {
		driver.signIn("13800000001");
		driver.click(R.id.tvTabContacts);
		driver.run(300);
		driver.click(R.id.tvSearch);
		assertEquals("李强", searchOne("李"));
		assertEquals("刘洋", searchOne("13800000006"));
		// Back leaves the search for the contacts tab, where the groups entry is.
		driver.back();
		driver.click(R.id.rlDiscussMy);
		driver.waitFor(DiscussMyActivity.class, 3000);
		driver.click(R.id.ly_search);
		assertEquals("刘洋", searchOne("刘"));
		// her only group, dissolved on her other phone: back on 我的讨论组 (it reloads) no group is left
		store.removeDiscussion(store.discussion(4001));
		// Going back triggers the reload of the groups page, which now reads the Store without the
		// removed discussion.
		driver.back();
		driver.until(() -> driver.view(R.id.llNoneData).getVisibility() == View.VISIBLE, 5000, "no group shown");
		// The list must be empty as well as showing the empty-state view.
		assertEquals(0, driver.list(R.id.list).getCount());
	}
}
