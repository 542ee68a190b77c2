/*
 * Extends the in-app browser for photo-wall and activity pages. initView adds the JxhdJavaScript
 * bridge for photo walls, and an optional share button, before the base class loads the page.
 * Photos picked or taken for the wall come back through onActivityResult. They are passed to
 * SendToPhotoWallActivity with the wall and student ids that the page left on the bridge, and a
 * successful upload reloads the page.
 */
package com.ralsarex.mobile72.js.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.ralsarex.mobile72.js.Common;
import com.ralsarex.mobile72.js.javascript.JxhdJavaScript;
import com.ralsarex.mobile72.js.utils.UriUtil;
import com.ralsarex.mobile72.sz.R;

/**
 * 照片墙、精彩活动页（AdActionUtils.openPhotoWall2 打开）。extras：url、title、subid（活动 id），
 * is_phwall（照片墙：挂 injs 接口，页面 upPhotoWall00 选图后进 SendToPhotoWallActivity 上墙，回来刷新），
 * need_right_share（标题栏右边显示“分享”），wdinfo（随带，不读）。
 */
public class WebViewADbyWallActivity extends WebViewActivity {

	/** JxhdJavaScript.getPhoto 的请求码：3 相册，107 拍照 */
	private static final int REQUEST_ALBUM = 3;
	private static final int REQUEST_TAKE_PHOTO = 107;
	private static final int REQUEST_SEND_WALL = 1009;

	/** 分享到班级圈等渠道时的分享类型，与活动、话题分享相同 */
	private static final int SHARE_TYPE = 2;

	private long subid;
	private JxhdJavaScript javascript;

	@Override
	protected void initView() {
		// super must run first because it finds mWebView, which the bridge setup below uses.
		super.initView();
		subid = getIntent().getLongExtra("subid", 0);

		if (getIntent().getBooleanExtra("is_phwall", false)) {
			javascript = new JxhdJavaScript();
			javascript.context = this;
			javascript.mWebView = mWebView;
			mWebView.addJavascriptInterface(javascript, javascript.name);
		}

		if (getIntent().getBooleanExtra("need_right_share", false)) {
			TextView tvSet = (TextView) findViewById(R.id.tvSet);
			tvSet.setText("分享");
			tvSet.setVisibility(View.VISIBLE);
			tvSet.setOnClickListener(this);
		}
	}

	/** 挂了 injs 接口时，别的网站的链接交给系统 */
	@Override
	protected boolean opensInView(String target) {
		// Without the bridge every http link stays in the view; with it, only links on the same
		// host as the starting url do.
		return javascript == null || UriUtil.isSameHost(url, target);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvSet:
			// Shares the page currently shown, falling back to the starting url before any page
			// has loaded.
			String shareUrl = mWebView.getUrl() != null ? mWebView.getUrl() : url;
			Common.showShareTypeDialog(this, "", title, shareUrl, title, String.valueOf(subid), SHARE_TYPE);
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case REQUEST_ALBUM:
			// Needs both the picked image URI and the bridge, because sendToWall reads the wall
			// ids from the bridge.
			if (data != null && data.getData() != null && javascript != null) {
				sendToWall(data.getData());
			}
			break;
		case REQUEST_TAKE_PHOTO:
			if (javascript != null) {
				// Taking a photo returns no URI; the picture is read from the app's upload output
				// file.
				sendToWall(Uri.fromFile(mApp.getUploadImageOutputFile()));
			}
			break;
		case REQUEST_SEND_WALL:// 上墙完成后刷新
			mWebView.reload();
			break;
		default:
			break;
		}
	}

	/** 选好的照片连同页面给的照片墙 id、学生 id 交给上墙界面 */
	private void sendToWall(Uri picUri) {
		long wallId = Long.parseLong(javascript.upPhotoWall00_id);
		startActivityForResult(SendToPhotoWallActivity.getWallIntent(this, picUri, wallId,
				javascript.upPhotoWall00_studentId), REQUEST_SEND_WALL);
	}
}
