/*
 * Checks the rules behind the notice send screen and the office SMS list, driving the app through
 * AppDriver and JxhdJobs against the stub store. Each test gets a fresh driver, launched and
 * signed in as 13800000001 in start and torn down in stop. The send tests follow one path.
 * openNotice reaches the notice tab and schoolTree picks receivers. The test then changes the
 * store behind the app's back, so that the server refuses the send at send time. refusedSend reads
 * that refusal and follows it to the receiver picker.
 */
package com.ralsarex.mobile72.js.jxhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsarex.mobile72.js.AppDriver;
import com.ralsarex.mobile72.js.activity.JxhdOfficeSmsActivity;
import com.ralsarex.mobile72.js.activity.JxhdSendContainActivity;
import com.ralsarex.mobile72.js.activity.SelectReceiverActivity;
import com.ralsarex.mobile72.js.activity.SelectSchoolContactActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.sz.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The rules beneath the jobs: the send screen's receiver and content checks, ret 2 / 3 on send, the office SMS refresh gate. */
@RunWith(RobolectricTestRunner.class)
public class JxhdRulesTest {
	private AppDriver driver;
	/**
	 * Built on the same driver before launch, so its waits, toasts and list lookups see the same
	 * running app.
	 */
	private JxhdJobs jobs;

	@Before
	public void start() throws Exception {
		driver = new AppDriver();
		jobs = new JxhdJobs(driver);
		driver.launch();
		jobs.signIn("13800000001");
	}

	@After
	public void stop() throws Exception {
		driver.stop();
	}

	/**
	 * Goes through the plus menu into the send container and switches to its third tab; the 500 ms
	 * run lets the tab settle before anything is typed into it.
	 */
	private void openNotice() throws Exception {
		driver.click(R.id.ivRightAdd);
		driver.click(R.id.ll_send_message);
		driver.waitFor(JxhdSendContainActivity.class, 3000);
		driver.click(R.id.tab3);
		driver.run(500);
	}

	/**
	 * Waits for the school block to become visible, which happens once the picker has loaded its
	 * contacts; before that the returned tree can be empty.
	 */
	private ListView schoolTree() throws Exception {
		driver.click(R.id.layout_receiver);
		driver.waitFor(SelectSchoolContactActivity.class, 3000);
		jobs.until(() -> driver.view(R.id.llSchool).getVisibility() == View.VISIBLE, 5000);
		return jobs.list(R.id.treeSchool);
	}

	/** Sending, then answering the server's refusal dialog: the receivers are chosen anew. */
	private String refusedSend() throws Exception {
		driver.type(R.id.edit_input, "本周五放假。");
		driver.click(R.id.set);
		jobs.sendNow();
		// The condition passes only once a dialog shows text other than the confirmation prompt,
		// so it waits for the server's answer rather than the prompt itself.
		jobs.until(() -> ShadowDialog.getLatestDialog().isShowing()
				&& !"是否确认发送？".equals(driver.text(R.id.tvDialogMessage)), 5000);
		String msg = driver.text(R.id.tvDialogMessage);
		// Confirming the refusal must lead to the receiver picker; waitFor fails the test if the
		// app stays on the send screen.
		driver.click(R.id.tvDialogOk);
		driver.waitFor(SelectReceiverActivity.class, 3000);
		return msg;
	}

	@Test
	public void noReceiverOrEmptyMessageIsRefused() throws Exception {
		openNotice();
		// Content without any receiver is refused before the message reaches the server.
		driver.type(R.id.edit_input, "本周五放假。");
		driver.click(R.id.set);
		assertEquals("请选择接收人", jobs.toast());
		schoolTree();
		// Checking the school box selects the whole school; clickAndReturn brings the selection
		// back to the send screen.
		driver.view(R.id.ckSchool).performClick();
		jobs.clickAndReturn(R.id.set);
		// Spaces only get the same refusal as an empty message, so the content check ignores
		// whitespace.
		driver.type(R.id.edit_input, "   ");
		driver.click(R.id.set);
		assertEquals("请填写消息内容", jobs.toast());
		// Class 3001 still holds four messages in the store, so neither refused attempt added one.
		assertEquals(4, jobs.store().classMessages(3001).size());
	}

	@Test
	public void classNoLongerTaughtAnswersRet2() throws Exception {
		openNotice();
		schoolTree();
		driver.view(R.id.ckSchool).performClick();
		jobs.clickAndReturn(R.id.set);
		// The teacher is removed from class 3001 only after the receivers are chosen, so only the
		// server's check at send time can notice it.
		jobs.store().classInfo(3001).teachers.remove(1001L);
		assertTrue(refusedSend().contains("收件班级已变更"));
	}

	@Test
	public void studentNoLongerInClassAnswersRet3() throws Exception {
		openNotice();
		ListView tree = schoolTree();
		// Clicking the first row unfolds it; the 300 ms run lets the adapter add that class's
		// student rows.
		jobs.clickItem(R.id.treeSchool, 0);
		driver.run(300);
		// Each position is built through the adapter and not taken from the visible children. A
		// student who is never found leaves no receiver, and the send then stops at the receiver
		// toast instead of the server.
		for (int i = 0; i < tree.getAdapter().getCount(); i++) {
			// the row of the unfolded class's student, below the tree's measured height
			View row = tree.getAdapter().getView(i, null, tree);
			if ("李小明".equals(((TextView) row.findViewById(R.id.tvName)).getText().toString())) {
				row.findViewById(R.id.checkBox).performClick();
			}
		}
		jobs.clickAndReturn(R.id.set);
		// Moving student 2001 to class 3002 after selection makes the server's refusal name that
		// student.
		jobs.store().student(2001).classId = 3002;
		assertTrue(refusedSend().contains("李小明"));
	}

	/** The office SMS list goes to the server only when REFRESH_TIME has passed since the last stamp. */
	@Test
	public void officeSmsRefreshWaitsForTheInterval() throws Exception {
		driver.click(R.id.rlOffice);
		driver.waitFor(JxhdOfficeSmsActivity.class, 3000);
		// The first load finishes here, before the test's message exists, so the list starts
		// empty.
		driver.run(1000);
		// A message to receiver 1001, added only after the first load, can appear only through a
		// new request to the server.
		JSONObject sms = new JSONObject().put("id", 77).put("content", "明早八点升旗").put("sender", 1003)
				.put("senderName", "张敏").put("receivers", new JSONArray().put(1001)).put("time", "2024-09-01 08:00:00")
				.put("showTime", "2024-09-01 08:00:00").put("deletedBy", new JSONArray());
		jobs.store().officeMessages.add(sms);
		String key = "officesms_no_refresh_key_";
		// A stamp of now means the broadcast falls inside the interval, so the list is not fetched
		// and the empty view stays visible.
		BaseApplication.getInstance().getSp().edit().putLong(key, System.currentTimeMillis()).commit();
		driver.app.sendBroadcast(new Intent(JxhdOfficeSmsActivity.BROADCAST_JXHD_OFFICE_SMS));
		driver.run(1500);
		assertEquals(View.VISIBLE, driver.view(R.id.llNoneData).getVisibility());

		// Moving the stamp 9000 ms back lets the same broadcast reach the server, and the one-row
		// wait depends on that.
		BaseApplication.getInstance().getSp().edit().putLong(key, System.currentTimeMillis() - 9000).commit();
		driver.app.sendBroadcast(new Intent(JxhdOfficeSmsActivity.BROADCAST_JXHD_OFFICE_SMS));
		jobs.until(() -> jobs.list(R.id.list).getCount() == 1, 3000);
		assertEquals(View.GONE, driver.view(R.id.llNoneData).getVisibility());
	}
}
