/*
 * A splash screen that shows a cached loading image for SHOW_TIME and then opens MainActivity;
 * when no image loads, it moves on at once. The image name comes from the app preferences under a
 * key built from the current user id. The delayed Runnable is removed in onDestroy, so a start
 * that is still pending does not fire after the screen is gone.
 */
package com.ralsarex.mobile72.js.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.data.AccountData;
import com.ralsarex.mobile72.js.utils.StringUtils;
import com.ralsarex.mobile72.sz.R;

import java.io.File;

/**
 * 加载页：显示登录时下载的加载页图片，然后进入主界面
 */
public class AdvActivity extends BaseActivity {

	/**
	 * The number of milliseconds the image stays up before MainActivity opens.
	 */
	private static final long SHOW_TIME = 2000;

	private Handler handler = new Handler();

	private Runnable startMain = new Runnable() {
		@Override
		public void run() {
			startMainActivity();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adv);
		ImageView ivAdv = (ImageView) findViewById(R.id.ivAdv);
		Bitmap bitmap = loadLoadingImage();
		if (bitmap != null) {
			ivAdv.setImageBitmap(bitmap);
			handler.postDelayed(startMain, SHOW_TIME);
		} else {
			startMainActivity();
		}
	}

	/**
	 * 登录时下载的加载页图片：<workspaceDownload>/loading_<picName>.jpg，picName 记在 loading_history_local<userId>
	 */
	private Bitmap loadLoadingImage() {
		AccountData account = getCurAccount();
		if (account == null) {
			return null;
		}
		// No account, an empty name, a missing file or an undecodable file all give null. For
		// example, for user 7 the name is read from loading_history_local7, and the name abc
		// points to loading_abc.jpg.
		String picName = mApp.getSp().getString("loading_history_local" + account.getUserId(), "");
		if (StringUtils.isEmpty(picName)) {
			return null;
		}
		File file = new File(mApp.getWorkspaceDownload(), "loading_" + picName + ".jpg");
		if (!file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getPath());
	}

	private void startMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		// The NEEDVERSIONUPDATE flag is set first and this screen's extras are copied afterwards,
		// so an incoming extra with the same key would replace it.
		intent.putExtra(MainActivity.NEEDVERSIONUPDATE, true);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			intent.putExtras(extras);
		}
		startActivity(intent);
		// finish removes the splash, so Back from MainActivity does not return here.
		finish();
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(startMain);
		super.onDestroy();
	}
}
