/*
 * End-to-end runs of the home-school messaging features against the stub backend: class notices,
 * courseware, office SMS, search, the message centre and the school directory. Each test starts a
 * fresh AppDriver wrapped in JxhdJobs, signs in, taps through the screens as a user would, then
 * checks both what the screen shows and what the backend store recorded. Screens opened for a
 * result are answered through clickAndReturn or returnResult, and waits go through until so lists
 * loaded in the background can settle. Push messages for the message centre are written straight
 * into the local database by store.
 */
package com.ralsarex.mobile72.js.jxhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;

import com.ralsarex.mobile72.js.AppDriver;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.activity.ClassContainActivity;
import com.ralsarex.mobile72.js.activity.JxhdOfficeSmsActivity;
import com.ralsarex.mobile72.js.activity.JxhdOfficeSmsSendActivity;
import com.ralsarex.mobile72.js.activity.JxhdSelectKejianActivity;
import com.ralsarex.mobile72.js.activity.JxhdSendContainActivity;
import com.ralsarex.mobile72.js.activity.LoginActivity;
import com.ralsarex.mobile72.js.activity.MessageCenterActivity;
import com.ralsarex.mobile72.js.activity.NewWebViewActivity;
import com.ralsarex.mobile72.js.activity.SchoolContactActivity;
import com.ralsarex.mobile72.js.activity.SearchJxhdInfoActivity;
import com.ralsarex.mobile72.js.activity.SelectReceiverActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.AccountData;
import com.ralsarex.mobile72.js.data.PushMessage;
import com.ralsarex.mobile72.js.datasource.DataHelper;
import com.ralsarex.mobile72.js.activity.SelectSchoolContactActivity;
import com.ralsarex.mobile72.js.web.H5;
import com.ralsarex.mobile72.js.web.ShadowPostingWebView;
import com.ralsarex.mobile72.sz.R;
import com.ralsarex.stub.Store;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes the screenshots taken during these tests render real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JxhdJobsTest {
	private AppDriver driver;
	private JxhdJobs jobs;

	@Before
	public void start() throws Exception {
		driver = new AppDriver();
		jobs = new JxhdJobs(driver);
	}

	@After
	public void stop() throws Exception {
		driver.stop();
	}

	/** The teacher sends a notice to a whole class from the class tab's +; the class's parent reads it in the class. */
	@Test
	public void teacherSendsNoticeParentReadsIt() throws Exception {
		driver.launch();
		jobs.signIn("13800000001");
		driver.click(R.id.ivRightAdd);
		driver.click(R.id.ll_send_message);
		JxhdSendContainActivity send = driver.waitFor(JxhdSendContainActivity.class, 3000);
		// Back is sent as a down and an up key event; with the editor open it must ask before
		// discarding rather than finish.
		send.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		send.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(send.isFinishing());
		assertEquals("是否放弃本次编辑？", driver.text(R.id.tvDialogMessage));
		// Cancel keeps the editor open so the notice can still be written and sent.
		driver.click(R.id.tvDialogCancel);
		driver.click(R.id.tab3);
		driver.run(500);
		driver.click(R.id.layout_receiver);
		driver.waitFor(SelectSchoolContactActivity.class, 3000);
		// The school row shows only once the receiver list has loaded, so tapping earlier would
		// find nothing to select.
		jobs.until(() -> driver.view(R.id.llSchool).getVisibility() == View.VISIBLE, 5000);
		driver.screenshot("jxhd_receivers");
		driver.view(R.id.ckSchool).performClick();
		// The receiver picker was opened for a result, so clickAndReturn passes its result back to
		// the editor.
		jobs.clickAndReturn(R.id.set);
		driver.type(R.id.edit_input, "明天上午春游，请带好午餐。");
		// Here R.id.set is on the editor and leads to the time picker and confirm dialog that
		// sendNow answers.
		driver.click(R.id.set);
		jobs.sendNow();
		jobs.until(() -> !(driver.top() instanceof JxhdSendContainActivity), 5000);
		assertEquals("发送成功", jobs.toast());
		// Takes the newest message stored for class 3001, the one just sent; a plain notice is
		// stored with type 2, the courseware send below with 16.
		Store.ClassMessage sent = jobs.store().classMessages(3001).get(jobs.store().classMessages(3001).size() - 1);
		assertEquals("明天上午春游，请带好午餐。", sent.content);
		assertEquals(2, sent.type);

		// Opening sign-in again switches to the parent account, which must find the notice in its
		// first class.
		driver.open(new Intent(driver.app, LoginActivity.class));
		jobs.signIn("13800000002");
		jobs.until(() -> jobs.list(R.id.lvClass).getCount() > 0, 10000);
		jobs.clickItem(R.id.lvClass, 0);
		driver.waitFor(ClassContainActivity.class, 5000);
		driver.run(2000);
		driver.screenshot("jxhd_parent_class");
		// Matched by partial text among laid-out rows only, so the notice must be near the top of
		// the class page.
		assertTrue(jobs.position(R.id.list, R.id.tvContent, "明天上午春游") >= 0);
	}

	/**
	 * The teacher sends courseware: the defaults come in, he picks another lesson (its types replace
	 * the old ones), checks a type, picks the class and sends; then edits the sent one, not due yet,
	 * again from the class and sends it again: the first one is withdrawn.
	 */
	@Test
	public void teacherSendsCoursewareAndEditsItAgain() throws Exception {
		driver.launch();
		jobs.signIn("13800000001");
		driver.click(R.id.ivRightAdd);
		driver.click(R.id.ll_send_message);
		driver.waitFor(JxhdSendContainActivity.class, 3000);
		driver.click(R.id.tab2);
		// The courseware tab loads its defaults from the backend; the wait must end before the
		// three types are counted.
		jobs.until(() -> "第一课 秋天".equals(driver.text(R.id.tvCourseware)), 5000);
		assertEquals("一年级", driver.text(R.id.tvGrade));
		assertEquals(3, jobs.list(R.id.listKj).getCount());

		driver.click(R.id.linearLayout_Coursewarer);
		driver.waitFor(JxhdSelectKejianActivity.class, 3000);
		jobs.until(() -> jobs.position(R.id.list, R.id.textview, "第二课") >= 0, 5000);
		// Captured before the tap so returnResult can match its class against the editor's
		// started-for-result requests.
		JxhdSelectKejianActivity picker = (JxhdSelectKejianActivity) driver.top();
		jobs.clickItem(R.id.list, jobs.position(R.id.list, R.id.textview, "第二课"));
		jobs.returnResult(picker);
		// The new lesson's types replace the old ones, so the count drops from 3 to 2.
		jobs.until(() -> jobs.list(R.id.listKj).getCount() == 2, 5000);
		assertEquals("第二课 小小的船", driver.text(R.id.tvCourseware));

		// Only this one type is checked, so the sent details carry a single courseware id.
		jobs.list(R.id.listKj).getChildAt(1).performClick();
		driver.click(R.id.layout_receiver);
		driver.waitFor(SelectSchoolContactActivity.class, 3000);
		jobs.until(() -> driver.view(R.id.llSchool).getVisibility() == View.VISIBLE, 5000);
		driver.view(R.id.ckSchool).performClick();
		jobs.clickAndReturn(R.id.set);
		driver.type(R.id.edit_input, "请预习《小小的船》。");
		driver.click(R.id.set);
		jobs.sendNow();
		jobs.until(() -> !(driver.top() instanceof JxhdSendContainActivity), 5000);
		Store.ClassMessage sent = jobs.store().classMessages(3001).get(jobs.store().classMessages(3001).size() - 1);
		assertEquals(16, sent.type);
		JSONObject details = jobs.store().sentDetails.get(sent.id);
		assertEquals("1023", details.optString("coursewareIds"));
		// Moves the stored send time ten minutes (600 000 ms) ahead so the message counts as not
		// yet due, which is what allows editing and resending it.
		sent.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 600_000));

		// Once the editor has closed, the class list is awaited before opening the class.
		jobs.until(() -> jobs.list(R.id.lvClass).getCount() > 0, 10000);
		jobs.clickItem(R.id.lvClass, jobs.position(R.id.lvClass, R.id.tvClassName, "一年级(1)班"));
		driver.waitFor(ClassContainActivity.class, 5000);
		jobs.until(() -> jobs.position(R.id.list, R.id.tvContent, "小小的船") >= 0, 5000);
		jobs.longClickItem(R.id.list, jobs.position(R.id.list, R.id.tvContent, "小小的船"));
		driver.click(R.id.tvEdit);
		driver.waitFor(JxhdSendContainActivity.class, 3000);
		jobs.until(() -> "请预习《小小的船》。".equals(driver.text(R.id.edit_input)), 5000);
		assertEquals("第二课 小小的船", driver.text(R.id.tvCourseware));
		driver.screenshot("jxhd_courseware_edit");
		driver.click(R.id.set);
		jobs.sendNow();
		// Resending the edited message withdraws the first one, so the wait ends when the store no
		// longer holds its id.
		jobs.until(() -> jobs.store().classMessage(sent.id) == null, 5000);
	}

	/**
	 * The teacher writes an office SMS from the class tab's 办公短信, finds it in the outbox and by
	 * search, deletes it, and batch deletes an older one.
	 */
	@Test
	@Config(shadows = ShadowPostingWebView.class)
	public void teacherSendsSearchesAndDeletesOfficeSms() throws Exception {
		driver.launch();
		jobs.signIn("13800000001");
		driver.click(R.id.rlOffice);
		driver.waitFor(JxhdOfficeSmsActivity.class, 3000);
		driver.click(R.id.ivRightAdd);
		driver.waitFor(JxhdOfficeSmsSendActivity.class, 3000);
		driver.click(R.id.layout_receiver);
		driver.waitFor(SelectReceiverActivity.class, 3000);
		jobs.until(() -> jobs.list(R.id.treeReceiver).getCount() > 0, 5000);
		// Selecting all must yield exactly one receiver id in the stored message, as asserted
		// below.
		driver.view(R.id.ckAll).performClick();
		jobs.clickAndReturn(R.id.set);
		driver.type(R.id.edit_input, "下午四点全体教师开会。");
		driver.click(R.id.set);
		jobs.sendNow();
		driver.waitFor(JxhdOfficeSmsActivity.class, 5000);
		assertEquals("发送成功", jobs.toast());
		JSONObject sent = jobs.store().officeMessages.get(0);
		assertEquals("[1003]", sent.optJSONArray("receivers").toString());

		// Copies the sent message with another id and content and an empty deletedBy list and puts
		// it first in the store; the tap on btnSend that follows is what brings the outbox to two
		// rows.
		JSONObject older = new JSONObject(sent.toString()).put("id", 99).put("content", "上周的会议纪要");
		older.put("deletedBy", new org.json.JSONArray());
		jobs.store().officeMessages.add(0, older);
		driver.click(R.id.btnSend);
		jobs.until(() -> jobs.list(R.id.list).getCount() == 2, 5000);

		driver.click(R.id.rlSearch);
		driver.waitFor(SearchJxhdInfoActivity.class, 3000);
		driver.type(R.id.search_input, "开会");
		driver.click(R.id.search_btn);
		// Only the new message contains the search word, so exactly one row is expected.
		jobs.until(() -> jobs.list(R.id.list).getCount() == 1, 3000);
		jobs.clickItem(R.id.list, 0);
		NewWebViewActivity detail = driver.waitFor(NewWebViewActivity.class, 3000);
		// The detail opens in NewWebViewActivity with forWhat 10013 and the office-message detail
		// address; H5.load then reads the content it renders.
		assertEquals(10013, detail.getIntent().getIntExtra("forWhat", 0));
		assertEquals(Consts.H5_OfficeMessageDetailUrlAddress, detail.getIntent().getStringExtra(NewWebViewActivity.KEY_URL));
		assertEquals("下午四点全体教师开会。", H5.load(detail).text("content"));
		detail.finish();
		driver.waitFor(SearchJxhdInfoActivity.class, 3000).finish();

		driver.waitFor(JxhdOfficeSmsActivity.class, 3000);
		jobs.longClickItem(R.id.list, jobs.position(R.id.list, R.id.tvContent, "开会"));
		driver.click(R.id.tvDel);
		driver.click(R.id.tvDialogOk);
		jobs.until(() -> jobs.list(R.id.list).getCount() == 1, 3000);
		// Deleting only marks the message in the store: 1001 joins its deletedBy list while the
		// outbox drops the row.
		assertTrue(sent.optJSONArray("deletedBy").toString().contains("1001"));

		// In edit mode a row tap selects it, and llDel deletes the selection after the confirm
		// dialog.
		driver.click(R.id.llEdit);
		jobs.clickItem(R.id.list, 0);
		driver.click(R.id.llDel);
		driver.click(R.id.tvDialogOk);
		jobs.until(() -> driver.view(R.id.llNoneData).getVisibility() == View.VISIBLE, 3000);
		assertTrue(older.optJSONArray("deletedBy").toString().contains("1001"));
		// A reload must keep the list empty, since both messages now carry 1001 in deletedBy.
		driver.click(R.id.btnSend);
		driver.run(1000);
		assertEquals(View.VISIBLE, driver.view(R.id.llNoneData).getVisibility());
	}

	/** The teacher searches his class's messages from the class page and edits the homework found. */
	@Test
	public void teacherSearchesClassMessages() throws Exception {
		driver.launch();
		jobs.signIn("13800000001");
		jobs.until(() -> jobs.list(R.id.lvClass).getCount() > 0, 10000);
		jobs.clickItem(R.id.lvClass, jobs.position(R.id.lvClass, R.id.tvClassName, "一年级(1)班"));
		driver.waitFor(ClassContainActivity.class, 5000);
		jobs.until(() -> jobs.list(R.id.list).getCount() > 0, 5000);
		driver.click(R.id.rlSearch);
		driver.waitFor(SearchJxhdInfoActivity.class, 3000);
		driver.type(R.id.search_input, "静夜思");
		driver.click(R.id.search_btn);
		jobs.until(() -> jobs.list(R.id.list).getCount() == 1, 3000);
		assertTrue(jobs.position(R.id.list, R.id.tvContent, "静夜思") == 0);
		jobs.longClickItem(R.id.list, 0);
		driver.click(R.id.tvEdit);
		driver.waitFor(JxhdSendContainActivity.class, 3000);
		// Editing from the search result opens the editor with the homework text already filled
		// in.
		jobs.until(() -> "今天的语文作业：背诵古诗《静夜思》。".equals(driver.text(R.id.edit_input)), 5000);
	}

	/** The message centre lists the stored push messages; a notice opens its detail page, one is deleted, then all. */
	@Test
	@Config(shadows = ShadowPostingWebView.class)
	public void messageCentreOpensDeletesAndClears() throws Exception {
		driver.launch();
		jobs.signIn("13800000001");
		AccountData account = BaseApplication.getInstance().getDefaultAccount();
		// Three push messages are stored directly for the signed-in account: two share one nested
		// JSON shape, the office one is marked offline and uses another, and the message centre
		// must parse both.
		store(account, 10006, 0, "您有一条新的班级通知",
				"{\"chatid\":10006,\"ImMessage\":{\"sendContents\":\"{\\\"id\\\":\\\"8002\\\",\\\"reserve1\\\":\\\"202409\\\",\\\"sub_id\\\":\\\"2001\\\"}\"}}");
		store(account, 10015, 0, "班级圈有新动态",
				"{\"chatid\":10015,\"ImMessage\":{\"sendContents\":\"{\\\"id\\\":\\\"12\\\",\\\"reserve1\\\":\\\"3001\\\"}\"}}");
		store(account, 10013, 1, "您有一条新的办公短信", "{\"message\":{\"chatid\":10013,\"lastmsg\":{\"id\":\"5\",\"reserve1\":\"202409\"}}}");
		driver.open(new Intent(driver.app, MessageCenterActivity.class));
		jobs.until(() -> jobs.list(R.id.list).getCount() == 3, 3000);
		driver.screenshot("jxhd_message_centre");

		jobs.clickItem(R.id.list, jobs.position(R.id.list, R.id.item_message_center_tv_title, "班级通知"));
		NewWebViewActivity page = driver.waitFor(NewWebViewActivity.class, 3000);
		// The notice opens with forWhat 10004 and the id taken from inside the nested sendContents
		// string, 8002.
		assertEquals(10004, page.getIntent().getIntExtra("forWhat", 0));
		assertEquals("8002", page.getIntent().getStringExtra("id"));
		assertEquals("周五下午三点开家长会，请准时参加。", H5.load(page).text("content"));
		page.finish();
		driver.waitFor(MessageCenterActivity.class, 3000);
		jobs.clickItem(R.id.list, jobs.position(R.id.list, R.id.item_message_center_tv_title, "班级圈"));
		page = driver.waitFor(NewWebViewActivity.class, 3000);
		// For this entry the page id is its reserve1 value 3001, not its id field.
		assertEquals("3001", page.getIntent().getStringExtra("id"));
		page.finish();

		driver.waitFor(MessageCenterActivity.class, 3000);
		jobs.longClickItem(R.id.list, jobs.position(R.id.list, R.id.item_message_center_tv_title, "办公短信"));
		driver.click(R.id.tvDel);
		driver.click(R.id.tvDialogOk);
		jobs.until(() -> jobs.list(R.id.list).getCount() == 2, 3000);
		// tvSet here clears every message; the empty view must show, and the database count proves
		// the rows are gone rather than hidden.
		driver.click(R.id.tvSet);
		jobs.until(() -> driver.view(R.id.llNoneData).getVisibility() == View.VISIBLE, 3000);
		assertEquals(0, DataHelper.getHelper(driver.app).getPushMessageDao().countOf());
	}

	/** A push message as the push receiver stores it for the signed-in account. */
	private void store(AccountData account, int type, int offline, String content, String json) throws Exception {
		PushMessage m = new PushMessage();
		m.messageType = type;
		m.isOffline = offline;
		m.content = content;
		m.jsonStr = json;
		// type % 10 appends the type's last digit, 6, 5 and 3 for the three types used, so each
		// message gets a different time.
		m.time = "2024-09-1" + type % 10 + " 08:00:00";
		// Tied to the signed-in account's id and type so the message centre lists these rows for
		// it.
		m.userId = String.valueOf(account.getUserId());
		m.userType = String.valueOf(account.getUserType());
		DataHelper.getHelper(driver.app).getPushMessageDao().create(m);
	}

	/** The teacher opens the school directory from the contacts tab: the school with its other teacher. */
	@Test
	public void teacherOpensSchoolDirectory() throws Exception {
		driver.launch();
		jobs.signIn("13800000001");
		jobs.until(() -> jobs.list(R.id.lvClass).getCount() > 0, 10000);
		driver.click(R.id.tvTabContacts);
		driver.run(500);
		driver.click(R.id.rlSchoolContact);
		driver.waitFor(SchoolContactActivity.class, 3000);
		// The list view is fetched once; its adapter is read on every poll, so data loaded later
		// is seen.
		ExpandableListView list = (ExpandableListView) driver.view(android.R.id.list);
		// Waits for one school group with at least one child; the short run after it lets the rows
		// lay out before the screenshot.
		jobs.until(() -> list.getExpandableListAdapter().getGroupCount() == 1
				&& list.getExpandableListAdapter().getChildrenCount(0) > 0, 5000);
		driver.run(300);
		driver.screenshot("jxhd_school_directory");
		// The first child of the school group must be the other teacher's contact.
		assertEquals("张敏", ((com.ralsarex.mobile72.js.data.Contact) list.getExpandableListAdapter().getChild(0, 0)).getName());
	}
}
