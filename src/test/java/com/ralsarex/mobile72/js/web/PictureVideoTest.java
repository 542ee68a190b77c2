package com.ralsarex.mobile72.js.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.support.v4.view.ViewPager;
import android.widget.TextView;
import android.widget.VideoView;

import com.ralsarex.mobile72.js.AppDriver;
import com.ralsarex.mobile72.js.Common;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.activity.MainActivity;
import com.ralsarex.mobile72.js.activity.NewWebViewActivity;
import com.ralsarex.mobile72.js.activity.PictureReviewActivity;
import com.ralsarex.mobile72.js.activity.VideoPlayActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.javascript.JxhdJavaScript;
import com.ralsarex.mobile72.sz.R;
import com.ralsarex.stub.WebEndpoints;

import java.io.File;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
		MainActivity main = driver.signIn("13800000002");
		NewWebViewActivity.actionStart(main, "通知详情", Consts.H5_JxhdDetailUrlAddress, true,
				Common.h5_Des3(new HashMap<String, String>()), new JxhdJavaScript(), "");
		page = H5.load(driver.waitFor(NewWebViewActivity.class, 3000));
	}

	@After
	public void stop() throws Exception {
		driver.stop();
	}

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
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		driver.run(200);
		driver.screenshot("picture_review");

		menu(review, R.id.dialog_pic_menu_tv_save);
		driver.click(R.id.tvDialogOk);
		File saved = new File(BaseApplication.BASEPATH, "pic_2.png");
		for (int i = 0; i < 30 && !saved.isFile(); i++) {
			driver.run(100);
		}
		assertTrue(saved.isFile());

		pager.setCurrentItem(2);
		driver.run(200);
		menu(review, R.id.dialog_pic_menu_tv_two_dimension_code);
		driver.run(2000);
		NewWebViewActivity invitation = driver.waitFor(NewWebViewActivity.class, 3000);
		assertEquals(WebEndpoints.QR_TEXT, invitation.getIntent().getStringExtra("url"));
	}

	@Test
	public void videoOpensWithTitleInLandscapeAndPlaysAndPauses() throws Exception {
		page.tap("video");
		VideoPlayActivity video = driver.waitFor(VideoPlayActivity.class, 3000);
		assertEquals("课堂视频", ((TextView) video.findViewById(com.belvilor.videodemo.R.id.video_title_text)).getText().toString());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, video.getRequestedOrientation());
		VideoView player = video.findViewById(com.belvilor.videodemo.R.id.video_view);
		assertEquals("http://service.example/files/lesson.mp4", shadowOf(player).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
		video.findViewById(com.belvilor.videodemo.R.id.player_btn_play).performClick();
		assertEquals(ShadowVideoView.PAUSE, shadowOf(player).getCurrentVideoState());
		video.findViewById(com.belvilor.videodemo.R.id.player_btn_play).performClick();
		assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
	}
}
