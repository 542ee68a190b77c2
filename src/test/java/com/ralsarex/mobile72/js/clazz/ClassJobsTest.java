/*
 * End-to-end tests of class features, each run from the launcher against the stub server through
 * AppDriver and ClassJobs. Screenshots are drawn under native graphics so their text shows. Each
 * test signs in as a seeded account, drives screens by view id, and checks results both on screen
 * and in the stub's Store. WebView pages are read through H5 under the ShadowPostingWebView shadow
 * where a test needs them. A fresh driver before each test and stop after it keep servers, screens
 * and the database helper from carrying over.
 */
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
import com.ralsarex.mobile72.js.activity.ClassContainActivity;
import com.ralsarex.mobile72.js.activity.ClassSettingActivity;
import com.ralsarex.mobile72.js.activity.SearchJxhdInfoActivity;
import com.ralsarex.mobile72.js.activity.SelectClassActivity;
import com.ralsarex.mobile72.js.activity.SetActivity;
import com.ralsarex.mobile72.js.activity.SharetoClassActivity;
import com.ralsarex.mobile72.js.activity.WriteTalkActivity;
import com.ralsarex.mobile72.js.activity.im.NewChatActivity;
import com.ralsarex.mobile72.js.data.http.JXBean;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.fragment.BanjiquanFragment;
import com.ralsarex.mobile72.js.fragment.ClazzJxhdInfoFragment;
import com.ralsarex.mobile72.js.fragment.ClazzMemberFragment;
import com.ralsarex.mobile72.js.social.Peer;
import com.ralsarex.mobile72.js.activity.ClassCreateActivity;
import com.ralsarex.mobile72.js.activity.ClassSearchActivity;
import com.ralsarex.mobile72.js.activity.LoginActivity;
import com.ralsarex.mobile72.js.activity.MainActivity;
import com.ralsarex.mobile72.js.activity.NewWebViewActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.AccountAdv;
import com.ralsarex.mobile72.js.web.H5;
import com.ralsarex.mobile72.js.web.ShadowPostingWebView;
import com.ralsarex.mobile72.sz.R;
import com.ralsarex.stub.Store;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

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
		// The recommendation list fills from its own request, so it is awaited apart from the
		// class list. The expected class texts end with the bar that texts appends after every
		// row.
		jobs.until(() -> jobs.list(R.id.lvRecommend).getCount() == 1, 5000);
		assertEquals("一年级(1)班|美术兴趣班|", jobs.texts(classes, R.id.tvClassName));
		// The banner is checked through the stored adverts of radsType 0, which arrive
		// asynchronously.
		jobs.until(() -> BaseApplication.getInstance().mHelper.getAccountAdvDao().queryForEq("radsType", 0).size() == 1,
				5000);
		assertEquals(View.VISIBLE, driver.view(R.id.rlOffice).getVisibility());
		driver.click(R.id.ivRightAdd);
		assertEquals(View.VISIBLE, driver.view(R.id.ll_create_class).getVisibility());
		driver.screenshot("class_tab");
	}

	@Test
	public void principalSeesSchoolTreeAndOpensClass() throws Exception {
		driver.signIn("13800000007"); // 孙校长: loginInfo's userType 5
		ListView tree = jobs.list(R.id.treeSchool);
		jobs.until(() -> tree.getCount() == 1, 10000);
		assertEquals(View.VISIBLE, tree.getVisibility());
		// Tapping a tree row expands it in place. The school row adds its two grades, taking the
		// count from 1 to 3.
		driver.tapItem(R.id.treeSchool, 0); // 实验小学: its grades
		assertEquals(3, tree.getCount());
		// The first grade adds its one class, so the count goes from 3 to 4.
		driver.tapItem(R.id.treeSchool, 1); // 一年级: its class
		assertEquals(4, tree.getCount());
		// Layout must come before texts, since texts only sees laid-out children. The expected
		// order shows the class row nested under its grade.
		jobs.layout();
		driver.screenshot("school_tree");
		assertEquals("实验小学|一年级|一年级(1)班|二年级|", jobs.texts(tree, R.id.tvName));
		driver.tapItem(R.id.treeSchool, 2);
		// Row 2 is the class under the first grade; tapping it opens the class page with that id
		// in the classid extra.
		assertEquals(3001, driver.waitFor(ClassContainActivity.class, 5000).getIntent().getLongExtra("classid", 0));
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
		// small.jpg under HEADIMAGEFILE, 150 by 150 px at JPEG quality 90, is written before the
		// cropper's answer, so it exists when that result arrives.
		File crop = new File(BaseApplication.HEADIMAGEFILE, "small.jpg");
		crop.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(crop)) {
			Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Intent cropRequest = jobs.answer(Activity.RESULT_OK, null); // the cropper wrote small.jpg
		// The second pending request is the crop, recognised by its action.
		assertEquals("com.android.camera.action.CROP", cropRequest.getAction());
		driver.type(R.id.etGroupName, "三年级(2)班");
		driver.click(R.id.btnOk);
		driver.click(R.id.tvDialogOk);
		driver.waitFor(MainActivity.class, 10000);
		// Three rows means the list has reloaded, with the new class beside the two seeded ones.
		jobs.until(() -> jobs.list(R.id.lvClass).getCount() == 3, 10000);
		Store.ClassInfo created = null;
		// The loop keeps the last class with the new name. If there is none, created stays null
		// and the next assert throws.
		for (Store.ClassInfo c : jobs.store().classes()) {
			created = "三年级(2)班".equals(c.name) ? c : created;
		}
		assertEquals(1001, created.createPersonId);
		assertTrue(created.avatar, created.avatar.startsWith("http://service.example/files/upload_"));
		assertTrue(jobs.texts(jobs.list(R.id.lvClass), R.id.tvClassName).contains("三年级(2)班"));
	}

	/** From the class tab's + 加入班级, the search for class 3003: its row. */
	private View searchArtClass() throws Exception {
		// The search text has spaces around the class id, yet exactly one result is expected.
		// Layout runs before row, so the result can be found by its name.
		driver.click(R.id.ivRightAdd);
		driver.click(R.id.ll_join_class);
		driver.waitFor(ClassSearchActivity.class, 5000);
		driver.type(R.id.search_edit, " 3003 ");
		driver.click(R.id.tvSearch);
		jobs.until(() -> jobs.listOf(R.id.list).getCount() == 1, 5000);
		jobs.layout();
		return jobs.row(jobs.listOf(R.id.list), R.id.tvClassName, "美术兴趣班");
	}

	@Test
	@Config(shadows = ShadowPostingWebView.class)
	public void parentSearchesClassAndAsksToJoin() throws Exception {
		jobs.signIn("13800000004");
		View row = searchArtClass();
		assertEquals("申请加入", ((android.widget.Button) row.findViewById(R.id.btn1)).getText().toString());
		row.findViewById(R.id.btn1).performClick();
		NewWebViewActivity web = driver.waitFor(NewWebViewActivity.class, 5000);
		// The URI of the opening intent must contain getChildList, which identifies the add-child
		// page.
		assertTrue(web.getIntent().toUri(0), web.getIntent().toUri(0).contains("getChildList"));
		// the add-child page: the parent picks her child, the class (joins validated) keeps the request
		H5 page = H5.load(web).follow("child_2003");
		assertEquals("申请已提交，请等待班主任审核", page.text("result"));
		// Index 1 is the new request, after one the class already holds.
		assertEquals("陈小红", jobs.store().applications(3003).get(1).name);
		web.finish();
		driver.waitFor(ClassSearchActivity.class, 5000);
		driver.click(R.id.tvSs);
		driver.waitFor(CaptureActivity.class, 5000);
		// the class's teacher sees it among the members, to agree to
		driver.top().finish();
		driver.waitFor(ClassSearchActivity.class, 5000).finish();
		// logout runs from the main screen. The teacher then signs in by hand on the sign-in
		// screen that is already open.
		SetActivity.logout(driver.waitFor(MainActivity.class, 5000));
		driver.waitFor(LoginActivity.class, 5000);
		driver.type(R.id.etUsername, "13800000001");
		driver.type(R.id.etPassword, "abc123");
		driver.click(R.id.btnLogin);
		driver.waitFor(MainActivity.class, 15000);
		jobs.until(() -> jobs.list(R.id.lvClass).getCount() > 0, 10000);
		jobs.openClass(3003);
		driver.click(R.id.linearLayout_tab3);
		ListView members = jobs.listIn(ClazzMemberFragment.class, R.id.list);
		// At least four members must be listed to include the new applicant, whose row shows an
		// agree button.
		jobs.until(() -> members.getAdapter().getCount() >= 4, 5000);
		jobs.layout();
		assertEquals(View.VISIBLE, jobs.row(members, R.id.tvName, "陈小红").findViewById(R.id.btnAgree).getVisibility());
	}

	@Test
	@Config(shadows = ShadowPostingWebView.class)
	public void teacherSearchesClassAndAsksToTeachInIt() throws Exception {
		driver.signIn("13800000006"); // 刘洋 teaches in no class yet
		searchArtClass().findViewById(R.id.btn1).performClick();
		// the subject page: he picks 美术; the class (joins validated) keeps the request for its admin
		H5 page = H5.load(driver.waitFor(NewWebViewActivity.class, 5000)).follow("subject_4");
		assertEquals("申请已提交，请等待班主任审核", page.text("result"));
		assertEquals("美术", jobs.store().classInfo(3003).applicants.get(1006L));
	}

	@Test
	public void newClassMessageMarksClassRowUnreadUntilOpened() throws Exception {
		jobs.signIn("13800000004"); // parent in 二年级(1)班 (3002), its notice 8005 not read yet
		// The mark is read from row 0 built fresh by the adapter, so it follows the current data
		// rather than a laid-out child.
		java.util.function.IntSupplier mark = () -> driver.row(R.id.lvClass, 0).findViewById(R.id.tvUnReadCount)
				.getVisibility();
		jobs.until(() -> mark.getAsInt() == View.VISIBLE, 5000);
		jobs.openClass(3002);
		// Opening the class and coming back marks it read.
		driver.back();
		assertEquals(View.GONE, mark.getAsInt());
		Store.ClassMessage m = new Store.ClassMessage(); // the class teacher sends a notice timed for later
		m.id = 8101;
		m.classId = 3002;
		m.type = 2;
		m.senderId = 1003;
		m.content = "明天上午体检，请穿运动服。";
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The notice is timed 600,000 ms, ten minutes, ahead. The pull-down that follows must
		// therefore leave the row unmarked.
		m.time = format.format(new java.util.Date(System.currentTimeMillis() + 600_000));
		jobs.store().addClassMessage(m);
		jobs.pullDown(R.id.refresh_root);
		driver.run(2000);
		assertEquals(View.GONE, mark.getAsInt());
		// The same message object is re-timed to now, so the next pull finds it due.
		m.time = format.format(new java.util.Date()); // its time has come
		jobs.pullDown(R.id.refresh_root);
		jobs.until(() -> mark.getAsInt() == View.VISIBLE, 5000);
		// The row's item reports exactly one unread message.
		assertEquals(1, ((com.ralsarex.mobile72.js.data.ClassRoom) jobs.list(R.id.lvClass).getAdapter().getItem(0))
				.getUnreadCount());
		jobs.layout();
		driver.screenshot("class_unread_mark");
		jobs.openClass(3002);
		driver.back();
		assertEquals(View.GONE, mark.getAsInt());
	}

	@Test
	@Config(shadows = ShadowPostingWebView.class)
	public void teacherReadsFiltersSearchesAndDeletesClassMessages() throws Exception {
		jobs.signIn("13800000001");
		jobs.openClass(3001);
		ListView list = jobs.listIn(ClazzJxhdInfoFragment.class, R.id.list);
		jobs.until(() -> list.getAdapter().getCount() == 3, 5000);
		driver.click(R.id.linearLayout_tab1); // the type filter
		driver.click(R.id.ll_zuoye);
		jobs.until(() -> list.getAdapter().getCount() == 1, 5000);
		driver.click(R.id.linearLayout_tab1);
		driver.click(R.id.ll_all);
		jobs.until(() -> list.getAdapter().getCount() == 3, 5000);
		((android.widget.TextView) jobs.in(ClazzJxhdInfoFragment.class, R.id.class_info_et_search)).setText("家长会");
		jobs.until(() -> list.getAdapter().getCount() == 1, 5000);
		((android.widget.TextView) jobs.in(ClazzJxhdInfoFragment.class, R.id.class_info_et_search)).setText("");
		jobs.until(() -> list.getAdapter().getCount() == 3, 5000);
		// The click passes position 0, id 0 and no view. The item's real id is read from the
		// adapter afterwards.
		list.performItemClick(null, 0, 0); // read the newest: the read flag is kept
		long readId = ((JXBean) list.getAdapter().getItem(0)).getId();
		NewWebViewActivity detail = driver.waitFor(NewWebViewActivity.class, 5000);
		assertEquals("周五下午三点开家长会，请准时参加。", H5.load(detail).text("content"));
		detail.finish();
		// The read flag is checked in the local database once the detail page has closed.
		jobs.until(() -> BaseApplication.getInstance().mHelper.getJXBeanDao().queryForEq("id", readId).get(0)
				.getReadFlag() == 1, 5000);
		// The long-click listener is called directly; the delete entry and the confirm dialog
		// follow.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0); // delete one
		driver.click(R.id.tvDel);
		driver.click(R.id.tvDialogOk);
		// Deletion is kept per user: the message stays in the store with the teacher's id added to
		// deletedBy.
		jobs.until(() -> jobs.store().classMessage(readId).deletedBy.contains(1001L), 5000);
		jobs.until(() -> list.getAdapter().getCount() == 2, 5000);
		// Edit mode, check all, delete and confirm remove the remaining rows in one batch.
		jobs.in(ClazzJxhdInfoFragment.class, R.id.llEdit).performClick(); // batch delete the rest
		jobs.in(ClazzJxhdInfoFragment.class, R.id.llChecked).performClick();
		jobs.in(ClazzJxhdInfoFragment.class, R.id.llDel).performClick();
		driver.click(R.id.tvDialogOk);
		jobs.until(() -> jobs.store().classMessage(8001).deletedBy.contains(1001L)
				&& jobs.store().classMessage(8002).deletedBy.contains(1001L)
				&& jobs.store().classMessage(8004).deletedBy.contains(1001L), 5000);
		jobs.in(ClazzJxhdInfoFragment.class, R.id.rlSearch).performClick();
		driver.waitFor(SearchJxhdInfoActivity.class, 5000);
	}

	@Test
	public void teacherChangesClassSettingsThenDissolvesOwnClass() throws Exception {
		jobs.signIn("13800000001");
		ClassContainActivity page = jobs.openClass(3003);
		driver.click(R.id.linearLayout_tab3);
		driver.click(R.id.ivRightAdd);
		driver.waitFor(ClassSettingActivity.class, 5000);
		driver.view(R.id.checkBox1).performClick();
		// Each checkbox tap is confirmed on the server side: do-not-disturb becomes 1, and the IM
		// prohibition and join validation become 0.
		jobs.until(() -> jobs.store().unDisturb(jobs.store().user(1001), 0, 3003) == 1, 5000);
		driver.view(R.id.checkBox2).performClick();
		jobs.until(() -> jobs.store().isProhibitIM(jobs.store().classInfo(3003)) == 0, 5000);
		driver.view(R.id.checkBox3).performClick();
		jobs.until(() -> jobs.store().validationState(jobs.store().classInfo(3003)) == 0, 5000);
		driver.click(R.id.tvName);
		driver.type(R.id.etDialogInput, "美术提高班");
		driver.click(R.id.tvDialogOk);
		// the server stores the name a moment before the app has its answer
		jobs.until(() -> "美术提高班".equals(((android.widget.TextView) page.findViewById(R.id.tvTitle)).getText().toString()),
				5000);
		assertEquals("美术提高班", jobs.store().classInfo(3003).name);
		// The class owner's settings screen offers dissolving. After confirming, the class is gone
		// from the store and the class list drops to one row.
		assertEquals("解散班级", driver.text(R.id.btnOk));
		driver.click(R.id.btnOk);
		driver.click(R.id.tvDialogOk);
		jobs.until(() -> jobs.store().classInfo(3003) == null, 5000);
		page.finish();
		driver.waitFor(MainActivity.class, 5000);
		jobs.until(() -> jobs.list(R.id.lvClass).getCount() == 1, 5000);
	}

	@Test
	public void teacherApprovesJoinRemovesStudentAndOpensClassChat() throws Exception {
		// The store is changed before sign-in, so the app loads the pending teacher application
		// and a class whose chat is on.
		jobs.store().classInfo(3003).applicants.put(1006L, "美术"); // 刘洋 asked to teach in the class
		jobs.store().setProhibitIM(jobs.store().classInfo(3003), 0); // the class's chat is on
		jobs.signIn("13800000001");
		jobs.openClass(3003);
		driver.click(R.id.linearLayout_tab3);
		ListView members = jobs.listIn(ClazzMemberFragment.class, R.id.list);
		jobs.until(() -> members.getAdapter().getCount() >= 3, 5000);
		jobs.layout();
		// Agreeing to a student's application creates student 2101, after which that row's agree
		// button is hidden.
		jobs.row(members, R.id.tvName, "李小华").findViewById(R.id.btnAgree).performClick();
		jobs.until(() -> jobs.store().student(2101) != null, 5000);
		jobs.until(() -> jobs.row(members, R.id.tvName, "李小华").findViewById(R.id.btnAgree).getVisibility()
				!= View.VISIBLE, 5000);
		jobs.layout();
		jobs.row(members, R.id.tvName, "刘洋").findViewById(R.id.btnAgree).performClick();
		jobs.until(() -> "美术".equals(jobs.store().classInfo(3003).teachers.get(1006L)), 5000);
		jobs.layout();
		// A long press on the member row's right part opens the delete menu. Removing the student
		// sets its classId to 0.
		jobs.row(members, R.id.tvName, "周小乐").findViewById(R.id.llRight).performLongClick();
		driver.click(R.id.tvDel);
		driver.click(R.id.tvDialogOk);
		jobs.until(() -> jobs.store().student(2005).classId == 0, 5000);
		Peer peer = new Peer(driver, "13800000002", 3); // 李强, the parent of 李小华 who just joined
		jobs.in(ClazzMemberFragment.class, R.id.tvBtn2).performClick(); // class chat: the class gets a task id
		// Opening the chat gives the class a task id. The peer's count is keyed on that id, and
		// exactly one matching message must arrive.
		jobs.until(() -> jobs.store().classInfo(3003).taskid != 0, 5000);
		driver.waitFor(NewChatActivity.class, 5000);
		driver.type(R.id.edit_input, "下周美术课带水彩笔");
		driver.click(R.id.btnSend);
		assertEquals(1, peer.received(jobs.store().classInfo(3003).taskid, "下周美术课带水彩笔"));
		peer.close();
	}

	@Test
	@Config(shadows = ShadowPostingWebView.class)
	public void teacherWritesToClassCircleAndSharesToClass() throws Exception {
		MainActivity main = jobs.signIn("13800000001");
		jobs.openClass(3001);
		driver.click(R.id.linearLayout_tab2);
		driver.click(R.id.tvSet);
		driver.waitFor(WriteTalkActivity.class, 5000);
		driver.type(R.id.edInput, "明天春游，记得带水。");
		driver.click(R.id.set);
		jobs.until(() -> jobs.store().talks(3001).size() == 1, 5000);
		// After the first post the class holds one talk at index 0; the share becomes index 1.
		Store.Talk post = jobs.store().talks(3001).get(0);
		assertEquals("明天春游，记得带水。", post.content);
		// a notice's page shares its short link through the share panel's "班级圈" entry
		H5.notice(driver, main, 8002).tap("share");
		jobs.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
		java.util.ArrayList<View> entry = new java.util.ArrayList<>();
		// The share panel's entry is found in the dialog's views by its text, and the click goes
		// to that view's parent.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(entry, "班级圈", View.FIND_VIEWS_WITH_TEXT);
		((View) entry.get(0).getParent()).performClick();
		driver.top().finish(); // the notice's page
		driver.waitFor(SharetoClassActivity.class, 5000);
		driver.click(R.id.set);
		SelectClassActivity select = driver.waitFor(SelectClassActivity.class, 5000);
		// Rows 0 and 1 are tapped so both classes are selected.
		driver.tapItem(R.id.list, 0); // both classes
		driver.tapItem(R.id.list, 1);
		driver.screenshot("share_select_classes");
		driver.click(R.id.set);
		// The selection screen's result is handed back with deliverResult, because step only opens
		// started screens and never returns results.
		driver.deliverResult(select);
		driver.click(R.id.tvDialogOk); // "您确认现在发送吗？"
		jobs.until(() -> jobs.store().talks(3001).size() == 2, 5000);
		Store.Talk share = jobs.store().talks(3001).get(1);
		assertEquals("周五下午三点开家长会，请准时参加。", share.content);
		// The share reaches both selected classes, 3001 and 3003.
		assertEquals(1, jobs.store().talks(3003).size());
		driver.waitFor(ClassContainActivity.class, 5000);
		assertEquals("分享成功", driver.toast());
		// the class circle lists the post and the share, whose short link leads to the notice's page
		H5 circle = H5.load((android.webkit.WebView) jobs.in(BanjiquanFragment.class, R.id.wvBanjiquan));
		assertEquals("王丽：明天春游，记得带水。", circle.text("talk_" + post.id));
		assertTrue(circle.follow("share_" + share.id).html.contains(Consts.H5_JxhdDetailUrlAddress));
		// Tapping the post's own detail link opens a new web screen showing the same talk.
		circle.tap("detail_" + post.id); // the post's own page
		assertEquals("王丽：明天春游，记得带水。",
				H5.load(driver.waitFor(NewWebViewActivity.class, 5000)).text("talk_" + post.id));
	}
}
