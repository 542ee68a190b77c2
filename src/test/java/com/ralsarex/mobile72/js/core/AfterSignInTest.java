/*
 * Robolectric tests sign a user in through an AppDriver and check what follows against the
 * driver's backend store: plug-in install and survey submission, a failed plug-in download offered
 * again, the new-version dialog, tab titles and discussion groups, and the dialog for an ended
 * session. Backend data is changed before launch or sign-in so the app reads it.
 */
package com.ralsarex.mobile72.js.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lody.virtual.client.core.VirtualCore;
import com.ralsarex.mobile72.js.AppDriver;
import com.ralsarex.mobile72.js.activity.MainActivity;
import com.ralsarex.mobile72.js.activity.SetActivity;
import com.ralsarex.mobile72.js.activity.SetOTTPullActitvity;
import com.ralsarex.mobile72.js.activity.manager.DialogActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.sz.R;
import com.ralsarex.stub.Store;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the app does after a sign-in: plug-ins, the survey, the version, tab titles, discussion groups; an ended session. */
@RunWith(RobolectricTestRunner.class)
public class AfterSignInTest {
	/**
	 * Created anew before each test and stopped after it.
	 */
	private AppDriver driver;

	@Before
	public void start() throws Exception {
		driver = new AppDriver();
	}

	@After
	public void stop() throws Exception {
		driver.stop();
	}

	@Test
	public void installsThePluginAndAnswersTheSurvey() throws Exception {
		driver.launch();
		driver.submitSignIn("13800000005", "abc123");
		// Gives the sign-in and plug-in check two seconds to run before the update dialog is read.
		driver.run(2000);
		assertEquals("您有1个文件需要更新", driver.text(R.id.tvDialogMessage));
		driver.click(R.id.tvDialogOk);
		driver.waitFor(MainActivity.class, 15000);
		// Confirming the dialog should have installed the plug-in through VirtualCore by the time
		// the main screen is up.
		assertTrue(VirtualCore.get().isAppInstalled("com.ralsarex.plugin.notice"));

		assertEquals("您对家校互动的使用体验满意吗？", driver.text(R.id.contentTextView));
		driver.click(R.id.minus);
		// Two minus clicks, then sure, are expected to leave this user's stored survey score at 8.
		driver.click(R.id.minus);
		driver.click(R.id.sure);
		driver.run(2000);
		assertEquals("满意度调查提交成功", driver.toast());
		Store store = driver.backend.store();
		assertEquals("8", store.surveyScore(store.userByPhone("13800000005")));
	}

	@Test
	public void aPluginThatFailedToDownloadIsOfferedAgain() throws Exception {
		// A missing file makes the first plug-in's download fail, so after logout and a new
		// sign-in the same update prompt must come back.
		driver.backend.store().plugins.getJSONObject(0).put("downloadUrl", "http://service.example/files/missing.apk");
		driver.launch();
		driver.submitSignIn("13800000005", "abc123");
		driver.run(2000);
		driver.click(R.id.tvDialogOk);
		SetActivity.logout(driver.waitFor(MainActivity.class, 15000));
		driver.submitSignIn("13800000005", "abc123");
		driver.run(2000);
		assertEquals("您有1个文件需要更新", driver.text(R.id.tvDialogMessage));
	}

	@Test
	public void checksVersionTabTitlesAndDiscussionGroups() throws Exception {
		Store store = driver.backend.store();
		// Set before sign-in so the app reads the higher version code and the new tab title.
		store.appVersion.put("versionCode", 400100).put("version", "4.1.0");
		store.config.getJSONObject("tabTitles").put("tabBarOneTitle", "我的班级");
		driver.signIn("13800000001", "abc123");
		driver.run(2000);
		assertEquals("新版本提示", driver.text(R.id.tvDialogTitle));
		assertEquals("我的班级", driver.text(R.id.tvTabClass));
		assertEquals("一年级(1)班家委会",
				BaseApplication.getInstance().mHelper.getDiscussionDao().queryForAll().get(0).discussionGroupName);
	}

	@Test
	public void anEndedSessionOpensTheSignInAgainDialog() throws Exception {
		driver.signIn("13800000001", "abc123");
		Store store = driver.backend.store();
		Store.User user = store.userByPhone("13800000001");
		// Setting the same password still ends the sessions, so the next request carries a token
		// the backend rejects.
		store.setPassword(user, user.passwordMd5); // ends the user's sessions
		driver.open(new Intent(driver.app, SetOTTPullActitvity.class));
		// Opening the pull screen sends a request that fails on the ended session and brings up
		// this dialog.
		driver.waitFor(DialogActivity.class, 5000);
		assertEquals(driver.app.getString(R.string.tips_token_error), driver.text(R.id.tvDialogInfo));
	}
}
