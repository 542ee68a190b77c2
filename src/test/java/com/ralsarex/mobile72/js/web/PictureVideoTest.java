/*
 * Drives the picture viewer and the video player under Robolectric, starting each test from the
 * page that start() prepares with a fresh AppDriver. stop() ends the driver after every test. The
 * picture test pages through the viewer, saves one picture through its long-press menu and follows
 * the QR-code item to a class invitation page. The video test plays, pauses and seeks, and turns
 * the player between landscape and portrait. NATIVE graphics mode makes Robolectric draw real
 * pixels, which the screenshot calls need.
 */
package com.ralsarex.mobile72.js.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import com.ralsarex.mobile72.js.AppDriver;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.activity.NewWebViewActivity;
import com.ralsarex.mobile72.js.activity.PictureReviewActivity;
import com.ralsarex.mobile72.js.activity.VideoPlayActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.sz.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;
import static org.robolectric.Shadows.shadowOf;

/** Pictures and video a detail page opens: paging, saving, decoding the class QR code; the player. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPostingWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureVideoTest {
	private AppDriver driver;
	private H5 page;

	@Before
	public void start() throws Exception {
		driver = new AppDriver();
		page = H5.notice(driver, driver.signIn("13800000002"), 8002);
	}

	@After
	public void stop() throws Exception {
		driver.stop();
	}

	/**
	 * Long-presses the pager's last child view, then clicks item in the newest dialog. This relies
	 * on that dialog being the menu the long press opened, so nothing else may open a dialog
	 * between the two steps.
	 */
	private void menu(PictureReviewActivity review, int item) {
		ViewPager pager = review.findViewById(R.id.view_pager);
		pager.getChildAt(pager.getChildCount() - 1).performLongClick();
		Dialog menu = ShadowDialog.getLatestDialog();
		menu.getWindow().findViewById(item).performClick();
	}

	@Test
	public void picturesPageSaveAndDecodeClassQrCode() throws Exception {
		page.tap("picture");
		PictureReviewActivity review = driver.waitFor(PictureReviewActivity.class, 3000);
		driver.run(3000);
		ViewPager pager = review.findViewById(R.id.view_pager);
		// Index 1 is the second picture, and the save below expects the file pic_2.png, so the
		// test takes file numbers as counting from 1.
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		driver.run(200);
		driver.screenshot("picture_review");

		menu(review, R.id.dialog_pic_menu_tv_save);
		// The save only goes ahead once the dialog's OK is clicked.
		driver.click(R.id.tvDialogOk);
		File saved = new File(BaseApplication.BASEPATH, "pic_2.png");
		// Polls up to 30 times at 100 ms each, about 3 s of driver time. The assertion after the
		// loop is what fails if the file never appears.
		for (int i = 0; i < 30 && !saved.isFile(); i++) {
			driver.run(100);
		}
		assertTrue(saved.isFile());

		// Index 2 is the third picture, the one whose menu offers the QR-code item.
		pager.setCurrentItem(2);
		driver.run(200);
		menu(review, R.id.dialog_pic_menu_tv_two_dimension_code);
		driver.run(2000);
		NewWebViewActivity invitation = driver.waitFor(NewWebViewActivity.class, 3000);
		// The decoded code must open the join-class address with classId 3001, passed as the "url"
		// extra.
		assertEquals(Consts.SERVER_JOINCLASS + "?classId=3001", invitation.getIntent().getStringExtra("url"));
		// the class's invitation page: the class, and the parent's join page with his child
		H5 classPage = H5.load(invitation);
		assertEquals("一年级(1)班", classPage.text("className"));
		assertEquals("李小明", classPage.follow("join").text("child_2001"));
	}

	/** The system turns the screen to orientation ("land" or "port"), as it does for a requested orientation. */
	private void rotate(Activity screen, String orientation) {
		// The leading "+" adds the orientation on top of the current qualifiers instead of
		// replacing them all. The activity sees the change only through configurationChange on its
		// own controller. A screen that is not in driver.screens is left unchanged, with no error.
		RuntimeEnvironment.setQualifiers("+" + orientation);
		for (ActivityController<? extends Activity> c : driver.screens) {
			if (c.get() == screen) {
				c.configurationChange();
			}
		}
	}

	/** A finger drags the seek bar's thumb from the start to the middle of the bar. */
	private static void drag(View bar) {
		// All three events share down time t and the bar's vertical centre. The down is at the
		// left padding, where the track starts. The up at half the width is what the test later
		// reads as 0:45 of 1:30.
		long t = SystemClock.uptimeMillis();
		float y = bar.getHeight() / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
	}

	@Test
	public void videoPlaysPausesSeeksAndTurnsBetweenLandscapeAndPortrait() throws Exception {
		page.tap("video");
		VideoPlayActivity video = driver.waitFor(VideoPlayActivity.class, 3000);
		assertEquals("周五下午三点开家长会，请准时参加。",
				((TextView) video.findViewById(R.id.video_title_text)).getText().toString());
		// The player asks for landscape as soon as it opens, before any rotation.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, video.getRequestedOrientation());
		VideoView player = video.findViewById(R.id.video_view);
		assertEquals("http://service.example/files/lesson.mp4", shadowOf(player).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());

		// landscape: full screen, the holder as large as the turned screen, the bars hidden until a tap
		Point portrait = new Point();
		// The size is read while the screen is still portrait. In landscape the holder must
		// therefore be portrait.y wide and portrait.x high, the screen's sides swapped.
		video.getWindowManager().getDefaultDisplay().getSize(portrait);
		rotate(video, "land");
		View holder = video.findViewById(R.id.video_holder);
		assertTrue((video.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(portrait.y, holder.getLayoutParams().width);
		assertEquals(portrait.x, holder.getLayoutParams().height);
		assertEquals(View.GONE, video.findViewById(R.id.bottom_layout).getVisibility());

		// the 1:30 video is ready; play and pause
		shadowOf(player).setDuration(90_000);
		shadowOf(player).getOnPreparedListener().onPrepared(null);
		assertEquals("01:30", ((TextView) video.findViewById(R.id.vod_video_duration_tv)).getText().toString());
		// The same button toggles: the first click pauses because the state is START, and the
		// second starts again.
		video.findViewById(R.id.player_btn_play).performClick();
		assertEquals(ShadowVideoView.PAUSE, shadowOf(player).getCurrentVideoState());
		video.findViewById(R.id.player_btn_play).performClick();
		assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());

		// tap the picture for the bars, drag the seek bar to its middle: the player goes to 0:45 and shows it
		video.findViewById(R.id.view_video_play_webview).performClick();
		driver.run(300);
		drag(video.findViewById(R.id.vod_video_seekbar));
		driver.run(300);
		// Half of the 90_000 ms duration is 45_000 ms, shown as "00:45".
		assertEquals(45_000, player.getCurrentPosition());
		assertEquals("00:45", ((TextView) video.findViewById(R.id.vod_video_progress_tv)).getText().toString());
		driver.screenshot("video_landscape_seek");

		// turned to portrait, the player has its small layout again
		rotate(video, "port");
		assertTrue((video.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, holder.getLayoutParams().width);
		// Portrait height is width × 9/16, truncated by the int cast; for example, a 480-pixel
		// width gives 270.
		assertEquals((int) (portrait.x * 9f / 16f), holder.getLayoutParams().height);
		driver.run(300);
		driver.screenshot("video_portrait");
		video.findViewById(R.id.video_back_btn).performClick();
		assertTrue(video.isFinishing());
	}
}
