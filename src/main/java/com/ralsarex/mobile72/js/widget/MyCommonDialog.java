/*
 * The protected constructor builds the shared frame: an untitled transparent window, a title, and
 * two buttons that both dismiss. The public one adds the message and optionally hides the cancel
 * button, and subclasses reuse the frame with their own layout. setOkListener and
 * setCancelListener replace the default listeners after construction.
 */
package com.ralsarex.mobile72.js.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralsarex.mobile72.sz.R;

/**
 * 通用提示对话框：a title, a message, a cancel button and an OK button. A null cancel text leaves
 * only the OK button. A button without a listener just closes the dialog.
 */
public class MyCommonDialog extends Dialog {

	/**
	 * Assigned in the protected constructor, so they are set before any subclass constructor body
	 * runs.
	 */
	private TextView tvCancel;
	private TextView tvOk;

	public MyCommonDialog(Context context, String title, String msg, String cancelText, String okText) {
		this(context, R.layout.dialog_my_common, title, cancelText, okText);
		((TextView) findViewById(R.id.tvDialogMessage)).setText(msg);
		// Both the button and its divider are hidden, so the OK button stands alone.
		if (cancelText == null) {
			tvCancel.setVisibility(View.GONE);
			findViewById(R.id.vDialogButtonDivider).setVisibility(View.GONE);
		}
	}

	/**
	 * 对话框的外框（宽为屏宽的 0.8）、标题和两个按钮，界面 layoutId 里有 tvDialogTitle、tvDialogCancel、tvDialogOk
	 * （MyEditDialog 同样用）。
	 */
	protected MyCommonDialog(Context context, int layoutId, String title, String cancelText, String okText) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutId);
		Window window = getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		WindowManager.LayoutParams lp = window.getAttributes();
		// On a 1080 px wide screen, for example, the dialog is 864 px wide.
		lp.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8f);
		window.setAttributes(lp);

		((TextView) findViewById(R.id.tvDialogTitle)).setText(title);
		tvCancel = (TextView) findViewById(R.id.tvDialogCancel);
		tvOk = (TextView) findViewById(R.id.tvDialogOk);
		// A null text leaves the button empty; the public constructor hides cancel in that case.
		tvCancel.setText(cancelText);
		tvOk.setText(okText);
		View.OnClickListener dismissListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		};
		// One listener serves both buttons, so each closes the dialog until it is replaced.
		tvCancel.setOnClickListener(dismissListener);
		tvOk.setOnClickListener(dismissListener);
	}

	/**
	 * This replaces the default dismiss listener, so a listener that should close the dialog must
	 * call dismiss() itself.
	 */
	public void setOkListener(View.OnClickListener listener) {
		tvOk.setOnClickListener(listener);
	}

	public void setCancelListener(View.OnClickListener listener) {
		tvCancel.setOnClickListener(listener);
	}
}
