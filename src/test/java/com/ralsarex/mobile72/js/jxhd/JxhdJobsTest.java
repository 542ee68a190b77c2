package com.ralsarex.mobile72.js.jxhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.ralsarex.mobile72.js.AppDriver;
import com.ralsarex.mobile72.js.activity.ClassContainActivity;
import com.ralsarex.mobile72.js.activity.JxhdSendContainActivity;
import com.ralsarex.mobile72.js.activity.LoginActivity;
import com.ralsarex.mobile72.js.activity.SelectSchoolContactActivity;
import com.ralsarex.mobile72.sz.R;
import com.ralsarex.stub.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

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
		driver.waitFor(JxhdSendContainActivity.class, 3000);
		driver.click(R.id.tab3);
		driver.run(500);
		driver.click(R.id.layout_receiver);
		driver.waitFor(SelectSchoolContactActivity.class, 3000);
		jobs.until(() -> driver.view(R.id.llSchool).getVisibility() == View.VISIBLE, 5000);
		driver.screenshot("jxhd_receivers");
		driver.view(R.id.ckSchool).performClick();
		jobs.clickAndReturn(R.id.set);
		driver.type(R.id.edit_input, "明天上午春游，请带好午餐。");
		driver.click(R.id.set);
		jobs.sendNow();
		jobs.until(() -> !(driver.top() instanceof JxhdSendContainActivity), 5000);
		assertEquals("发送成功", jobs.toast());
		Store.ClassMessage sent = jobs.store().classMessages(3001).get(jobs.store().classMessages(3001).size() - 1);
		assertEquals("明天上午春游，请带好午餐。", sent.content);
		assertEquals(2, sent.type);

		driver.open(new Intent(driver.app, LoginActivity.class));
		jobs.signIn("13800000002");
		jobs.until(() -> jobs.list(R.id.lvClass).getCount() > 0, 10000);
		jobs.clickItem(R.id.lvClass, 0);
		driver.waitFor(ClassContainActivity.class, 5000);
		driver.run(2000);
		driver.screenshot("jxhd_parent_class");
		assertTrue(jobs.position(R.id.list, R.id.tvContent, "明天上午春游") >= 0);
	}
}
