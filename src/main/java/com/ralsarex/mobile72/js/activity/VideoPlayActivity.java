/*
 * Plays a video in the player screen inherited from MainActivity and can force landscape;
 * onDestroy stops and releases the player view.
 */
package com.ralsarex.mobile72.js.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import com.belvilor.videodemo.R;
import com.belvilor.videodemo.homepage.MainActivity;
import com.belvilor.videodemo.video.VideoPlayView;

/**
 * 视频播放：videodemo 的播放界面（activity_video_main，读 url 和 title），isPortrait 为 false 时横屏播放。
 * 横竖屏切换由 onConfigurationChanged 处理，清单里需声明 configChanges="orientation|screenSize"。
 */
public class VideoPlayActivity extends MainActivity {

	private VideoPlayView videoPlayView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		videoPlayView = (VideoPlayView) findViewById(R.id.view_video_play_webview);

		// A missing extra means portrait, so the orientation is forced only when the caller asks
		// for landscape.
		boolean isPortrait = getIntent().getBooleanExtra("isPortrait", true);
		if (!isPortrait) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			// 已经是横屏时不会再有配置变化，直接切到横屏布局
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				videoPlayView.onLandscape();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// 离开界面时停止播放，播放器不再回调这个界面
		videoPlayView.stop();
		// unInit runs after stop, once playback has ended.
		videoPlayView.unInit();
		super.onDestroy();
	}
}
