/*
 * Starts the system camera or the content picker for a result. The camera variant writes to a
 * fixed file, so the caller reads the photo from disk rather than from the result intent.
 */
package com.ralsarex.mobile72.js.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.ralsarex.mobile72.js.app.BaseApplication;

import java.io.File;

/**
 * 拍照、选图
 */
public class ActivityUtils {

	/**
	 * 打开相机拍照，照片写到 BaseApplication.getUploadImageOutputFile()，
	 * 调用方在 onActivityResult(requestCode) 里从该文件读取
	 */
	public static void startTakePhotActivity(Activity activity, int requestCode) {
		File out = BaseApplication.getInstance().getUploadImageOutputFile();
		File dir = out.getParentFile();
		// The parent directory is created here because the camera is only given the file's Uri.
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 从本地相册选图，结果 data.getData() 为图片 Uri
	 */
	public static void startSelectLocalPhotoActivity(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// CATEGORY_OPENABLE limits the picker to items that can be opened as a stream through the
		// ContentResolver.
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		activity.startActivityForResult(intent, requestCode);
	}
}
