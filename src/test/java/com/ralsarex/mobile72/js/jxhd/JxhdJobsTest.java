package com.ralsarex.mobile72.js.jxhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.ralsarex.mobile72.js.AppDriver;
import com.ralsarex.mobile72.js.activity.ClassContainActivity;
import com.ralsarex.mobile72.js.activity.JxhdSelectKejianActivity;
import com.ralsarex.mobile72.js.activity.JxhdSendContainActivity;
import com.ralsarex.mobile72.js.activity.LoginActivity;
import com.ralsarex.mobile72.js.activity.SelectSchoolContactActivity;
import com.ralsarex.mobile72.sz.R;
import com.ralsarex.stub.Store;

import org.json.JSONObject;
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

	/**
	 * The teacher sends courseware: the defaults come in, he picks another lesson (its types replace
	 * the old ones), checks a type, picks the class and sends; then edits the sent one again from the class.
	 */
	@Test
	public void teacherSendsCoursewareAndEditsItAgain() throws Exception {
		driver.launch();
		jobs.signIn("13800000001");
		driver.click(R.id.ivRightAdd);
		driver.click(R.id.ll_send_message);
		driver.waitFor(JxhdSendContainActivity.class, 3000);
		driver.click(R.id.tab2);
		jobs.until(() -> "第一课 秋天".equals(driver.text(R.id.tvCourseware)), 5000);
		assertEquals("一年级", driver.text(R.id.tvGrade));
		assertEquals(3, jobs.list(R.id.listKj).getCount());

		driver.click(R.id.linearLayout_Coursewarer);
		driver.waitFor(JxhdSelectKejianActivity.class, 3000);
		jobs.until(() -> jobs.position(R.id.list, R.id.textview, "第二课") >= 0, 5000);
		JxhdSelectKejianActivity picker = (JxhdSelectKejianActivity) driver.top();
		jobs.clickItem(R.id.list, jobs.position(R.id.list, R.id.textview, "第二课"));
		jobs.returnResult(picker);
		jobs.until(() -> jobs.list(R.id.listKj).getCount() == 2, 5000);
		assertEquals("第二课 小小的船", driver.text(R.id.tvCourseware));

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
	}
}
