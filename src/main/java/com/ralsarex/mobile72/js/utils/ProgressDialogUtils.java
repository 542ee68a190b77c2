/*
 * Keeps at most one ProgressDialog in a static field. Every show first dismisses and forgets the
 * previous dialog, then creates a new one on the given context.
 */
package com.ralsarex.mobile72.js.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * 全局唯一的进度框：再次显示时先关掉前一个
 */
public class ProgressDialogUtils {

	private static ProgressDialog progressDialog;

	public static void showProgressDialog(String message, Context context) {
		showProgressDialog(message, context, false);
	}

	/**
	 * @param cancelable 是否允许返回键取消
	 */
	public static void showProgressDialog(String message, Context context, boolean cancelable) {
		dismissProgressBar();
		// The old dialog is closed before this check, so a call from a finishing activity still
		// removes it but shows nothing new.
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(cancelable);
		// Touching outside never cancels the dialog; only the back key can, and only when
		// cancelable is true.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	public static void dismissProgressBar() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (IllegalArgumentException e) {
					// 所属界面已销毁，窗口已不在
				}
			}
			// Cleared even when the dialog was not showing, so the next dismiss call does nothing.
			progressDialog = null;
		}
	}
}
