/*
 * Runs an avatar change end to end: sign in, open the profile page from the side menu's avatar,
 * tap the page's avatar button through H5 and choose the album, then deliver the album pick and
 * crop results by request code. After the upload the Store, the signed-in account and the toast
 * must agree on the new avatar, and its URL must serve content. ShadowPostingWebView records the
 * page request so H5 can fetch the page.
 */
package com.ralsarex.mobile72.js.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.ralsarex.mobile72.js.AppDriver;
import com.ralsarex.mobile72.js.activity.MainActivity;
import com.ralsarex.mobile72.js.activity.NewWebViewActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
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
import org.robolectric.shadows.ShadowToast;

/** The profile page from the side menu: opened with the signed POST, the avatar changed through the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPostingWebView.class)
public class AvatarTest {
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
	public void teacherChangesAvatarOnProfilePage() throws Exception {
		MainActivity main = driver.signIn("13800000001");
		// The menu frame's id comes from the ui library's R, hence the fully qualified name.
		main.findViewById(com.ralsarex.ui.R.id.menu_frame).findViewById(R.id.user_avater).performClick();
		NewWebViewActivity web = driver.waitFor(NewWebViewActivity.class, 3000);
		// load fetches the page the screen asked for and runs its onload, so text reads the
		// server's HTML.
		H5 page = H5.load(web);
		assertEquals("个人信息", page.text("title"));
		assertEquals("王丽", page.text("name"));

		page.tap("avatar");
		// The pause lets the picture source chooser show before its album button is clicked.
		driver.run(100);
		driver.click(R.id.btnAlbum);
		// 1005 must be the request code of the album pick; result fails on any other.
		H5.result(web, 1005, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
		// the crop screen writes its picture where the app asked it to
		Bitmap cropped = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		// The cropped file must exist before result 1006 is delivered, because handling that
		// result uses the picture.
		try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "small.jpg"))) {
			cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		H5.result(web, 1006, Activity.RESULT_OK, null);
		// Three seconds give the upload and the account update time to finish.
		driver.run(3000);

		Store.User teacher = driver.backend.store().userByPhone("13800000001");
		assertTrue(teacher.avatar, teacher.avatar.startsWith("http://service.example/files/upload/upload_"));
		assertEquals(teacher.avatar, BaseApplication.getInstance().getDefaultAccount().getAvatar());
		assertEquals("头像修改成功", ShadowToast.getTextOfLatestToast());
		// Fetching the new avatar URL must answer 200 with a non-empty body.
		assertTrue(H5.fetch(teacher.avatar, null).length() > 0);
	}
}
