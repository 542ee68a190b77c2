/*
 * Two thin screen helpers. showToast forwards to T.showShort. showChoosePhotoDialog starts an
 * image picker, so the chosen picture arrives later in the activity's onActivityResult under the
 * same request code.
 */
package com.ralsarex.mobile72.js.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

/**
 * 界面相关的小工具
 */
public class UIUtilities {

	public static void showToast(Context context, String message) {
		T.showShort(context, message);
	}

	/**
	 * 打开系统相册选一张图片，结果（data.getData() 为图片 Uri）回到 requestCode
	 */
	public static void showChoosePhotoDialog(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		activity.startActivityForResult(intent, requestCode);
	}
}
