package com.ralsarex.mobile72.js.clazz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;

import com.ralsarex.mobile72.js.AppDriver;
import com.ralsarex.mobile72.js.activity.CaptureActivity;
import com.ralsarex.mobile72.js.activity.ClassCreateActivity;
import com.ralsarex.mobile72.js.activity.ClassSearchActivity;
import com.ralsarex.mobile72.js.activity.MainActivity;
import com.ralsarex.mobile72.js.activity.NewWebViewActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.AccountAdv;
import com.ralsarex.mobile72.sz.R;
import com.ralsarex.stub.Store;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The class jobs run from the launcher against the stub server, one test a job. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClassJobsTest {
	private AppDriver driver;
	private ClassJobs jobs;

	@Before
	public void start() throws Exception {
		driver = new AppDriver();
		jobs = new ClassJobs(driver);
	}

	@After
	public void stop() throws Exception {
		driver.stop();
	}

	@Test
	public void classTabShowsClassesBannerRecommendationsAndMenu() throws Exception {
		jobs.signIn("13800000001");
		ListView classes = jobs.list(R.id.lvClass);
		jobs.until(() -> jobs.list(R.id.lvRecommend).getCount() == 1, 5000);
		assertEquals("一年级(1)班|美术兴趣班|", jobs.texts(classes, R.id.tvClassName));
		jobs.until(() -> BaseApplication.getInstance().mHelper.getAccountAdvDao().queryForEq("radsType", 0).size() == 1,
				5000);
		assertEquals(View.VISIBLE, driver.view(R.id.rlOffice).getVisibility());
		driver.click(R.id.ivRightAdd);
		assertEquals(View.VISIBLE, driver.view(R.id.ll_create_class).getVisibility());
		driver.screenshot("class_tab");
	}

	@Test
	public void teacherCreatesClassWithAvatar() throws Exception {
		jobs.signIn("13800000001");
		driver.click(R.id.ivRightAdd);
		driver.click(R.id.ll_create_class);
		driver.waitFor(ClassCreateActivity.class, 5000);
		driver.click(R.id.ivGroupIcon);
		driver.click(R.id.btnTakePhoto);
		jobs.answer(Activity.RESULT_OK, null); // the camera wrote the photo
		File crop = new File(BaseApplication.HEADIMAGEFILE, "small.jpg");
		crop.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(crop)) {
			Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Intent cropRequest = jobs.answer(Activity.RESULT_OK, null); // the cropper wrote small.jpg
		assertEquals("com.android.camera.action.CROP", cropRequest.getAction());
		driver.type(R.id.etGroupName, "三年级(2)班");
		driver.click(R.id.btnOk);
		driver.click(R.id.tvDialogOk);
		driver.waitFor(MainActivity.class, 10000);
		jobs.until(() -> jobs.list(R.id.lvClass).getCount() == 3, 10000);
		Store.ClassInfo created = null;
		for (Store.ClassInfo c : jobs.store().classes()) {
			created = "三年级(2)班".equals(c.name) ? c : created;
		}
		assertEquals(1001, created.createPersonId);
		assertTrue(created.avatar, created.avatar.startsWith("http://service.example/files/upload_"));
		assertTrue(jobs.texts(jobs.list(R.id.lvClass), R.id.tvClassName).contains("三年级(2)班"));
	}

	@Test
	public void parentSearchesClassAndAsksToJoin() throws Exception {
		jobs.signIn("13800000004");
		driver.click(R.id.ivRightAdd);
		driver.click(R.id.ll_join_class);
		driver.waitFor(ClassSearchActivity.class, 5000);
		driver.type(R.id.search_edit, " 3001 ");
		driver.click(R.id.tvSearch);
		jobs.until(() -> jobs.listOf(R.id.list).getCount() == 1, 5000);
		jobs.layout();
		View row = jobs.row(jobs.listOf(R.id.list), R.id.tvClassName, "一年级(1)班");
		assertEquals("申请加入", ((android.widget.Button) row.findViewById(R.id.btn1)).getText().toString());
		row.findViewById(R.id.btn1).performClick();
		NewWebViewActivity web = driver.waitFor(NewWebViewActivity.class, 5000);
		assertTrue(web.getIntent().toUri(0), web.getIntent().toUri(0).contains("getChildList"));
		web.finish();
		driver.waitFor(ClassSearchActivity.class, 5000);
		driver.click(R.id.tvSs);
		driver.waitFor(CaptureActivity.class, 5000);
	}
}
