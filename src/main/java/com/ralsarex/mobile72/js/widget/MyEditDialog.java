package com.ralsarex.mobile72.js.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ralsarex.mobile72.sz.R;

/**
 * 输入对话框：a title, one input of at most maxLen characters prefilled with text (null leaves it
 * empty, the cursor at its end), a cancel button and an OK button. A button without a listener
 * just closes the dialog.
 */
public class MyEditDialog extends Dialog {

	private EditText etInput;
	private TextView tvCancel;
	private TextView tvOk;

	public MyEditDialog(Context context, int maxLen, String title, String text, String cancelText,
			String okText) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_my_edit);
		Window window = getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8f);
		window.setAttributes(lp);

		((TextView) findViewById(R.id.tvDialogTitle)).setText(title);
		etInput = (EditText) findViewById(R.id.etDialogInput);
		etInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLen) });
		if (text != null) {
			etInput.setText(text);
			etInput.setSelection(etInput.getText().length());
		}
		tvCancel = (TextView) findViewById(R.id.tvDialogCancel);
		tvOk = (TextView) findViewById(R.id.tvDialogOk);
		tvCancel.setText(cancelText);
		tvOk.setText(okText);
		View.OnClickListener dismissListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		};
		tvCancel.setOnClickListener(dismissListener);
		tvOk.setOnClickListener(dismissListener);
	}

	public EditText getEditView() {
		return etInput;
	}

	public void setOkListener(View.OnClickListener listener) {
		tvOk.setOnClickListener(listener);
	}

	public void setCancelListener(View.OnClickListener listener) {
		tvCancel.setOnClickListener(listener);
	}
}
